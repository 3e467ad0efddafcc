/*
 * Exercises CitationGraphAnnotator on small in-memory graphs in which foo and bar are papers and
 * only foo has a PMID, 12345. The tests cover how shouldRun finds unannotated papers, PMID lookups
 * in both directions, parsing a saved citation list, and adding cites edges plus the
 * completedAnnotator mark. They also run full fetches, which read the annotator's properties and
 * write under its name-data directory. Fetched citation files are reused by fetchMetaFiles, so
 * only the first run of a fetching test needs the network.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Distribution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class CitationGraphAnnotatorTest {
	public static final String NAME = "citation-test";

	@Test
	public void testShouldRun() {
		GraphLoader loader = makeGraph();
		// Only foo is marked as done by this annotator, so bar remains in readyPapers and
		// shouldRun returns true.
		loader.loadLine("edge completedAnnotator foo "+NAME);

		CitationGraphAnnotator ann = new CitationGraphAnnotator(NAME);

		Assert.assertTrue(ann.shouldRun(loader.getGraph()));
		
		// melt makes the graph writable again after shouldRun's searches, the same step
		// makeCitationLinks takes after each lookup.
		loader.getGraph().melt();
		loader.loadLine("edge completedAnnotator bar "+NAME);
		// Both papers now carry completedAnnotator for NAME, so readyPapers ends up empty.
		Assert.assertFalse(ann.shouldRun(loader.getGraph()));
	}

	@Test
	public void testGetPmid() {
		GraphLoader loader = makeGraph();
		// getPmid follows hasId from foo and keeps only targets with isa pmid, which leaves the
		// single node 12345.
		Assert.assertEquals("12345",CitationGraphAnnotator.getPmid(loader.getGraph().getNodeId("","foo"),loader.getGraph()));
	}
	
	@Test
	public void testFetchMetadataFiles() {
		CitationGraphAnnotator ann = new CitationGraphAnnotator(NAME);
		// The file lands in citation-test-data/19708737/citations.xml; if it is already there, no
		// request is made.
		File outfile = ann.fetchMetaFiles("19708737");
		
		Assert.assertFalse(outfile==null);
		Assert.assertTrue(outfile.exists());
		Assert.assertTrue(outfile.length()>0);
	}

	@Test
	public void testParseForPmids() {
		CitationGraphAnnotator ann = new CitationGraphAnnotator(NAME);
		File citations = new File("tests/pubMedCitationsExample.xml");
		// The file path is relative to the working directory, and each match of the PubMed PMID
		// pattern adds one entry, in file order.
		List<String> pmids = ann.parseForPmids(citations);
		System.out.println("PMIDs read:");
		for (String id : pmids) System.out.println(id);
		Assert.assertTrue(pmids!=null);
		Assert.assertTrue(pmids.size()==25);
		Assert.assertEquals("18641126", pmids.get(0));
	}
	
	@Test
	public void testGetNodeForPmid() {
		GraphLoader loader = makeGraph();
		// The lookup walks hasIdInverse from node 12345 and keeps only isa paper nodes, which
		// gives foo.
		Distribution d = CitationGraphAnnotator.getNodeForPmid("12345", loader.getGraph());
		Assert.assertEquals(1, d.size());
		Assert.assertEquals("foo", ((GraphId)d.iterator().next()).getShortName());
	}

	@Test
	public void testMakeCitationLinks() {
		GraphLoader loader = makeGraph();
		MutableGraph g = loader.getGraph();
		CitationGraphAnnotator ann = new CitationGraphAnnotator(NAME);
		GraphId bar = g.getNodeId("","bar");
		List<String> pmids = new ArrayList<String>();
		pmids.add("12345");
		pmids.add("54321");
		// 12345 already belongs to foo, so it is linked to foo, while 54321 has no node, so
		// getNodeForPmid returns null and a new paper and pmid node are created.
		Assert.assertFalse(g.contains(GraphId.fromString("54321")));
		ann.makeCitationLinks(bar, pmids, loader);
		// now should contain the pmid node 54321
		Assert.assertTrue(g.contains(GraphId.fromString("54321")));
		GraphId added = g.getNodeId("", "54321");
		Distribution addedisa = g.walk1(added, CitationGraphAnnotator.ISA_EDGE);
		Assert.assertEquals(1, addedisa.size());
		Assert.assertEquals("pmid", ((GraphId)addedisa.iterator().next()).getShortName());
		Distribution anns = g.walk1(bar, CitationGraphAnnotator.HASANNOTATOR_EDGE);
		Assert.assertEquals(1, anns.size());
		Assert.assertEquals(NAME, ((GraphId)anns.iterator().next()).getShortName());
	}

	@Test
	public void testRun() {
		GraphLoader loader = makeGraph();
		// Gives bar a PMID to fetch, so run visits bar alongside foo.
		loader.loadLine("edge hasId bar 19708737");
		loader.loadLine("edge isa 19708737 pmid");
		MutableGraph g = loader.getGraph();
		CitationGraphAnnotator ann = new CitationGraphAnnotator(NAME);
		Assert.assertTrue(ann.shouldRun(g));
		ann.run(g);
		// the web stand-in's record of 19708737 cites three papers
		Assert.assertEquals(3, g.walk1(g.getNodeId("","bar"), CitationGraphAnnotator.CITES_EDGE).size());
		// a cited paper is now a paper of its own, ready for the next run
		Assert.assertEquals(1, CitationGraphAnnotator.getNodeForPmid("18641126", g).size());
	}

	@Test
	public void testRunWithoutDelayOrCitationsFile() throws IOException {
		// dfetcht=0; a file takes the name of 777's directory, so its citations can't be fetched
		CitationGraphAnnotator ann = new CitationGraphAnnotator("citation-nodelay-test");
		// A plain file now sits where fetchMetaFiles expects the 777 directory, so mkdir is
		// skipped and writing citations.xml beneath it fails. wget then deletes the file,
		// parseForPmids returns null, and makeCitationLinks returns before marking bar.
		new File(ann.getDataDirectory(), "777").createNewFile();
		GraphLoader loader = makeGraph();
		loader.loadLine("edge hasId bar 777");
		loader.loadLine("edge isa 777 pmid");
		MutableGraph g = loader.getGraph();
		// The result is ignored, but the call is still needed because run works from the
		// readyPapers that shouldRun sets and returns at once while that is null.
		ann.shouldRun(g);
		ann.run(g);
		// bar is left for the next run
		Assert.assertEquals(0, g.walk1(g.getNodeId("","bar"), CitationGraphAnnotator.HASANNOTATOR_EDGE).size());
	}

	@Test
	public void testTextfileRun() throws IOException {
		// papers queued on the annotator's node get their citations, also written to output.ghirl
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		// Here no node is linked by isa to paper; the only link to the annotator is the
		// needsAnnotator edge.
		loader.loadLine("edge needsAnnotator queued "+NAME);
		loader.loadLine("edge hasId queued 19708737");
		loader.loadLine("edge isa 19708737 pmid");
		MutableGraph g = loader.getGraph();
		TextfileCitationGraphAnnotator ann = new TextfileCitationGraphAnnotator(NAME);
		Assert.assertTrue(ann.shouldRun(g));
		ann.run(g);
		Assert.assertEquals(3, g.walk1(g.getNodeId("","queued"), CitationGraphAnnotator.CITES_EDGE).size());
		// output.ghirl is read from the annotator's data directory, NAME followed by -data.
		String output = new String(Files.readAllBytes(new File(ann.getDataDirectory(),"output.ghirl").toPath()));
		Assert.assertTrue(output.contains("edge cites queued "));
	}

	/**
	 * Each call builds a fresh graph, so tests share no edges, although data directories and
	 * fetched files persist between them.
	 */
	private GraphLoader makeGraph() {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		loader.loadLine("edge isa foo paper");
		loader.loadLine("edge isa bar paper");
		loader.loadLine("edge hasId foo 12345");
		loader.loadLine("edge isa 12345 pmid");
		return loader;
	}

}
