/*
 * Exercises PubMed efetch extension of the SGD literature graph with ghirl.dbDir set to data. Each
 * method builds a graph from SgdGeneLiteratureParser and draws its vt:paper nodes with the shared
 * PaperVisualizer. It then fetches PubMed records, parses them into the same GraphLoader and draws
 * the new papers. The expected sizes (five fetched files, six papers, four extendable entities)
 * depend on the contents of the data folder and on the remote service's responses. getCandidates
 * finds the papers whose vt:missing value marks them as lacking visualizer fields.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.PubMedEfetchExtender;
import edu.cmu.querendipity.old.AbstractCrawlerAnnotator;
import edu.cmu.querendipity.parser.PubMedEfetchParser;
import edu.cmu.querendipity.parser.SchemaProvider;
import edu.cmu.querendipity.parser.SgdGeneLiteratureParser;
import edu.cmu.querendipity.visualizer.PaperVisualizer;
import edu.cmu.querendipity.visualizer.Visualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.util.Config;
import ghirl.util.Distribution;

import java.io.File;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PubMedEfetchExtenderTest extends GhirlTestSupport {

	@Before
	public void setUp() {
	}

	/**
	 * String.format fills the %s placeholder with one PubMed id.
	 */
	final String DEFAULT_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?tool=querendipity&email=user@mail.example&db=pubmed&id=%s&retmode=xml";
	String url;

	@Test
	public void testPubMedEfetchExtender() {
		// The database folder is set before any graph is built.
		Config.setProperty("ghirl.dbDir", "data");
		MutableTextGraph graph = new MutableTextGraph();
		GraphLoader loader = new GraphLoader(graph);
		SgdGeneLiteratureParser p = new SgdGeneLiteratureParser(loader);
		p.update();
		Visualizer pv = PaperVisualizer.getVisualizer();
		pv.make(loader,p,p.getNodes("vt:paper"));
		File extendir = new File("data/extensions");
		// mkdir creates only the last folder level, so this step needs an existing data folder.
		if(!extendir.exists())
			extendir.mkdir();
		PubMedEfetchExtender ext = new PubMedEfetchExtender(loader,extendir);
		// The SchemaProvider that update returns is the source for drawing the fetched papers on
		// the next lines.
		SchemaProvider pm = ext.update();
		// The extender is expected to have written five XML files, counted with the parser's isXML
		// filter.
		Assert.assertEquals(5,extendir.listFiles(PubMedEfetchParser.isXML).length);
		pv.make(loader,pm,pm.getNodes("vt:paper"));
		graph.freeze();
		graph.close();
	}
	
	public void testPaperVisualizerExtendables() {
		Config.setProperty("ghirl.dbDir", "data");
		MutableTextGraph graph = new MutableTextGraph();
		GraphLoader loader = new GraphLoader(graph);
		SgdGeneLiteratureParser p = new SgdGeneLiteratureParser(loader);
		p.update();
		Visualizer pv = PaperVisualizer.getVisualizer();
		pv.make(loader,p,p.getNodes("vt:paper"));

		PubMedEfetchParser e = new PubMedEfetchParser(loader, new File("data"));
		// The record for id 1385 is downloaded into data before update reads that folder.
		AbstractCrawlerAnnotator.wget(String.format(DEFAULT_URL,"1385"), new File("data/1385-efetch.xml"));
		e.update();
		pv.make(loader,e,e.getNodes("vt:paper"));
		
		// The test takes the first node of the vt:paper query and walks vt:isaInverse from it to
		// collect every paper instance.
		Distribution vtpapers = graph.walk1((GraphId)graph.asQueryDistribution("vt:paper").iterator().next(), "vt:isaInverse");
		Assert.assertEquals(6,vtpapers.size());

		Distribution missingStuff = pv.getExtendableEntities(graph);
		Assert.assertEquals(4,missingStuff.size());
		
		graph.freeze();
		graph.close();
	}

	public void scratch() throws InterruptedException {
		Config.setProperty("ghirl.dbDir", "data");
		MutableTextGraph graph = new MutableTextGraph();
		GraphLoader loader = new GraphLoader(graph);
		SgdGeneLiteratureParser p = new SgdGeneLiteratureParser(loader);
		p.update();
		PaperVisualizer.getVisualizer().make(loader,p,p.getNodes("vt:paper"));
		// Five SGD papers are expected to still carry a papervisualizer vt:missing mark, and each
		// of them has one vt:hasId node.
		Distribution vtpapers = getCandidates(graph);
		Assert.assertEquals(5,vtpapers.size());
		PathSearcher searcher = new PathSearcher("vt:hasId");
		searcher.setGraph(graph);
		Distribution vtids = searcher.search(vtpapers);
		Assert.assertEquals(5,vtids.size());
		url = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?tool=querendipity&email=user@mail.example&db=pubmed&id=%s&retmode=xml";
		File extenders = new File("data/extenders");
		extenders.mkdir(); // fails silently if already exists
		Iterator it = vtids.iterator();
		while(it.hasNext()) {
			GraphId node = (GraphId)it.next();
			// The text of an id node is the PubMed id, so id 1385 is fetched into the file
			// efetch-1385.xml.
			String pmid = graph.getTextContent(node);
			File efetch = new File(extenders,"efetch-"+pmid+".xml");
			AbstractCrawlerAnnotator.wget(String.format(url, pmid),efetch);
			// A 250 ms pause after each request limits the loop to at most four requests per
			// second.
			Thread.sleep(250);
		}
		PubMedEfetchParser ep = new PubMedEfetchParser(loader,extenders);
		ep.update();
		vtpapers = getCandidates(graph);
		// Once the fetched records are parsed, no paper should be left marked as missing.
		Assert.assertEquals(0,vtpapers.size());
	}

	Distribution getCandidates(MutableTextGraph graph) {
		// The walk follows every edge out of the vt:paper node. The filter then keeps only the
		// neighbours whose vt:missing value matches the regular expression, which is a literal $
		// followed by papervisualizer.
		Distribution vtpapers = graph.walk1((GraphId)graph.asQueryDistribution("vt:paper").iterator().next());
		NodeFilter missingones = new NodeFilter("vt:missing=/\\$papervisualizer.*/");
		vtpapers = missingones.filter(graph, vtpapers);
		return vtpapers;
	}
}
