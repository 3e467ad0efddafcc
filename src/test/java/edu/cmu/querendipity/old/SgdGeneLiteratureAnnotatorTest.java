/*
 * Drives SgdGeneLiteratureAnnotator under the sgd-gene-literature-test configuration. shouldRun
 * filters latest.txt into new_entries.txt, keeping lines whose PMID the graph lacks, and run then
 * loads that file. A hand-written row with only a PMID checks the minimal record path.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.Closable;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NestedTextGraph;
import ghirl.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

public class SgdGeneLiteratureAnnotatorTest {
	@Test
	public void testShouldRun() throws IOException {
		SgdGeneLiteratureAnnotator ann = new SgdGeneLiteratureAnnotator("sgd-gene-literature-test");
		// ghirl.dbDir is copied into Config before the Controller is built, so its graph opens the
		// configured database.
		Config.setProperty("ghirl.dbDir",ann.getProperties().getProperty("ghirl.dbDir"));
		Controller c = new Controller("sgd-gene-literature-test");
		
		MutableGraph graph = c.getGraph();
				
		// True means at least one non-blank line of latest.txt had a PMID missing from the graph
		// and was written to new_entries.txt.
		Assert.assertTrue(ann.shouldRun(graph));
		
		graph.freeze();
		((Closable) graph).close();
	}
	
	@Test
	public void testRun() throws IOException {
		SgdGeneLiteratureAnnotator ann = new SgdGeneLiteratureAnnotator("sgd-gene-literature-test");
		Config.setProperty("ghirl.dbDir",ann.getProperties().getProperty("ghirl.dbDir"));
		Controller c = new Controller("sgd-gene-literature-test");
		
		MutableGraph orig = c.getGraph();
		NestedTextGraph graph = new NestedTextGraph((MutableTextGraph) orig);
				
		Assert.assertTrue(ann.shouldRun(graph));
		// run reads the new_entries.txt that shouldRun just wrote, so the two calls must come in
		// this order.
		ann.run(graph);
		// the papers of the fetched file are loaded, each with its PMID
		Assert.assertEquals(1, CitationGraphAnnotator.getNodeForPmid("2105", graph).size());
		graph.freeze();
		graph.close();
	}

	@Test
	public void testRunPmidOnly() throws IOException {
		SgdGeneLiteratureAnnotator ann = new SgdGeneLiteratureAnnotator("sgd-gene-literature-test");
		// a row with its PMID alone, the later columns empty
		Files.write(new File(ann.getDataDirectory(), "new_entries.txt").toPath(), "12345\t\t\t\t\t\n".getBytes());
		MutableTextGraph g = new MutableTextGraph();
		ann.run(g);
		Assert.assertEquals(1, CitationGraphAnnotator.getNodeForPmid("12345", g).size());
	}
}
