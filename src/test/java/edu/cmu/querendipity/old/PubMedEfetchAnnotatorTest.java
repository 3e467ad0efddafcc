/*
 * JUnit tests for the efetch annotator. They download one fixed PMID, parse its XML into a text
 * graph, run the annotator through a Controller schedule, and run it in "all" mode on a graph
 * loaded from tests/pubmedefetchgraph.ghirl. They need network access and that file, and testParse
 * reads the folder that testFetch writes.
 */
package edu.cmu.querendipity.old;

import edu.cmu.querendipity.GenericXmlGhirlAdapter;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.TextfileGraphLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class PubMedEfetchAnnotatorTest {

	private static final String NAME = "pmea-test";
	private static final String PMID = "17170011";

	@Test
	public void testFetch() {
		PubMedEfetchAnnotator ann = new PubMedEfetchAnnotator(NAME);
		// Saved as PMID.xml directly in the data directory, not in the per-pmid folder that run
		// uses.
		File testfile = new File(ann.getDataDirectory(),PMID+".xml");
		PubMedEfetchAnnotator.wget(String.format(ann.getUrl(),PMID), testfile);
		Assert.assertTrue(testfile.exists());
	}
	
	@Test
	public void testParse() throws IOException {
		// Assumes the annotator's data directory is NAME-data in the working directory. The
		// download runs only when the folder is missing, so a folder without the file still fails
		// the next assertion.
		File testdir = new File(NAME+"-data");
		if (!testdir.exists()) testFetch();
		File testfile = new File(testdir,PMID+".xml");
		Assert.assertTrue(testfile.exists());
		// Parses into a fresh graph whose loader also writes PMID.ghirl beside the XML.
		GraphLoader loader = new TextfileGraphLoader(new MutableTextGraph(),new File(testdir,PMID+".ghirl"));
		GenericXmlGhirlAdapter xml2ghirl = new GenericXmlGhirlAdapter();
		xml2ghirl.initialize(null, loader, testdir);
		xml2ghirl.parseFile(testfile);
		MutableTextGraph g = (MutableTextGraph)loader.getGraph();
		Assert.assertFalse("Should not contain root node",
				g.contains(GraphId.fromString("PubmedArticleSet")));
		Assert.assertTrue("Should contain first-class element nodes as 'isa'",
				g.asQueryDistribution("PubmedArticle").size()>0);
		Assert.assertTrue("Should contain tag attributes",
				g.asQueryDistribution("MEDLINE").size()>0);
		Assert.assertTrue("Should contain query PMID",
				g.asQueryDistribution(PMID).size()>0);
		Assert.assertTrue("Should contain referenced PMID",
				g.asQueryDistribution("15759655").size()>0);
		Assert.assertTrue("Should contain deep levels of XML (tests 4)",
				g.asQueryDistribution("1362-4962").size()>0);
	}

	@Test
	public void thruTest() throws FileNotFoundException, IOException {
		// set up graph
		System.setProperty("ghirl.dbDir", "tests");
		// The ghirl database directory is set to tests before the Controller's graph is created.
		Controller controller = new Controller(NAME+"-querendipity", new MutableTextGraph(PubMedEfetchAnnotatorTest.class.getSimpleName(),'w'));
		MutableTextGraph graph = (MutableTextGraph)controller.getGraph();
		GraphLoader loader = new GraphLoader(graph);
		loader.load(new File("tests/pubmedefetchgraph.ghirl"));
		graph.freeze();
		// confirm graph prereqs
		Assert.assertTrue("Loaded graph must name the pubmedefetch annotator",
				graph.asQueryDistribution(NAME).size()>0);
		// add pmid fetcher
		controller.addAnnotator(PubMedEfetchAnnotator.class, NAME);
		// create schedule
		controller.makeSchedule();
		// tell us about the results
		File testdir = new File("pmea-test-data");
		// The folder is checked after makeSchedule but before anything is executed.
		Assert.assertTrue(testdir.exists());
		Assert.assertTrue("Schedule must contain pubmedefetch annotator",
				controller.getSchedule().size()>0);
		// run schedule
		controller.executeSchedule();
		Assert.assertTrue("Graph should contain efetch data (author)",
				graph.asQueryDistribution("Sartori").size()>0);
		Assert.assertTrue("Graph should contain efetch data (MeSH heading)",
				graph.asQueryDistribution("Hemeproteins").size()>0);
		Assert.assertEquals("The paper it cites",
				1, CitationGraphAnnotator.getNodeForPmid("15759655", graph).size());
		graph.close();
	}

	@Test
	public void testAllMode() throws IOException {
		MutableTextGraph graph = new MutableTextGraph();
		new GraphLoader(graph).load(new File("tests/pubmedefetchgraph.ghirl"));
		PubMedEfetchAnnotator ann = new PubMedEfetchAnnotator(NAME);
		// "all" makes extractStandardEdges take the shared-graph branch, so the paper node gains
		// exactly one hasPubmedArticle edge.
		ann.getProperties().setProperty("xmlmode", "all");
		Assert.assertTrue(ann.shouldRun(graph));
		ann.run(graph);
		// The paper node is looked up by the sha1 id that the annotator builds from the pmid.
		Assert.assertEquals(1, graph.walk1(GraphId.fromString(PubMedEfetchAnnotator.sha1(PMID)), "hasPubmedArticle").size());
	}
	
}
