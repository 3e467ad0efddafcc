/*
 * Builds one graph from SGD gene literature and from PubMed efetch files, running PaperVisualizer
 * over each parser's papers in turn, then counts the vt nodes it made. test reads "data" and the
 * efetch files shared with PubMedEfetchParserTest. testSharedIdGetsTypesOfBothSources writes one
 * efetch record whose PMID matches an SGD paper and checks that the paper gets a type from each
 * source. Both tests assign graph, which tearDown freezes and closes without a null check.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.PubMedEfetchParser;
import edu.cmu.querendipity.parser.SgdGeneLiteratureParser;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Config;
import ghirl.util.Distribution;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SgdPubMedPaperVizTest extends GhirlTestSupport {

	MutableTextGraph graph;
	File testdir;

	@Before
	public void setUp() {
		Config.setProperty("ghirl.dbDir", "tests/SgdPubMedPaperVizTest/graph");
		// Reuses the efetch input files of PubMedEfetchParserTest; only the graph directory is
		// separate.
		testdir = new File("tests/PubMedEfetchParserTest");
		File dbdir = new File("tests/SgdPubMedPaperVizTest/graph");
		// mkdirs, because the parent test directory may not exist either.
		if(!dbdir.exists()) 
			dbdir.mkdirs();
	}

	@After
	public void tearDown() {
		graph.freeze();
		graph.close();
	}
	
	@Test
	public void test() {
		// One loader wraps the graph and is passed to both parsers and both make calls, so
		// everything is written into the same graph.
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		graph = (MutableTextGraph)loader.getGraph();
		SgdGeneLiteratureParser sgd = new SgdGeneLiteratureParser(loader);
		sgd.update();
		PaperVisualizer pvis = PaperVisualizer.getVisualizer();
		Distribution sgdpapers = sgd.getNodes("vt:paper");
		// Each parser is updated first, and then make runs on that parser's own vt:paper nodes.
		pvis.make(loader,sgd, sgdpapers);
		
		PubMedEfetchParser efetch = new PubMedEfetchParser(loader, testdir);
		efetch.update();
		Distribution efetchpapers = efetch.getNodes("vt:paper");
		pvis.make(loader,efetch,efetchpapers);

		// verify numbers of things created
		Distribution vpapers = graph.walk1((GraphId)graph.asQueryDistribution("vt:paper").iterator().next());
		// Each count takes the first node matching the type name and walks one step from it, so a
		// size is the number of that node's neighbors.
		Distribution vauthors = graph.walk1((GraphId)graph.asQueryDistribution("vt:author").iterator().next());
		Distribution vgenes = graph.walk1((GraphId)graph.asQueryDistribution("vt:gene").iterator().next());
		Assert.assertEquals("Node set sizes: SGD",5,sgdpapers.size());
		Assert.assertEquals("Node set sizes: PubMed",1,efetchpapers.size());
		// 35 is consistent with 5 SGD papers, 1 PubMed paper and the 29 papers it cites in the
		// same test data.
		Assert.assertEquals("Papers",35,vpapers.size());
		// These two counts depend on the SGD and efetch input files, so editing those files means
		// updating both numbers.
		Assert.assertEquals("Authors",10,vauthors.size());
		Assert.assertEquals("Genes",10,vgenes.size());
	}

	@Test
	public void testSharedIdGetsTypesOfBothSources() throws Exception {
		// PMID 1385 is also a paper of data/gene_literature.tab.
		testdir = new File("target/SgdPubMedPaperVizTest");
		testdir.mkdirs();
		// The record carries nothing but a pubmed ArticleId of 1385, the same id as the SGD paper.
		Files.writeString(new File(testdir, "efetch-1385.xml").toPath(), "<PubmedArticleSet><PubmedArticle><PubmedData>"
				+ "<ArticleIdList><ArticleId IdType=\"pubmed\">1385</ArticleId></ArticleIdList></PubmedData></PubmedArticle></PubmedArticleSet>");
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		graph = (MutableTextGraph)loader.getGraph();
		SgdGeneLiteratureParser sgd = new SgdGeneLiteratureParser(loader);
		sgd.update();
		PaperVisualizer.getVisualizer().make(loader, sgd, sgd.getNodes("vt:paper"));
		PubMedEfetchParser efetch = new PubMedEfetchParser(loader, testdir);
		efetch.update();
		PaperVisualizer.getVisualizer().make(loader, efetch, efetch.getNodes("vt:paper"));

		// The node for 1385 must have two vt:ofType neighbors, one from each parser; a weight
		// above zero shows that TEXT$pubmed is among them.
		Distribution types = graph.walk1(GraphId.fromString("TEXT$1385"), "vt:ofType");
		Assert.assertEquals(2, types.size());
		Assert.assertTrue(types.getWeight(GraphId.fromString("TEXT$pubmed")) > 0);
	}
}
