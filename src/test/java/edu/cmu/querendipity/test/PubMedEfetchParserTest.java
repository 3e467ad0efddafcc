/*
 * Tests PubMedEfetchParser against the efetch XML in tests/PubMedEfetchParserTest. setUp points
 * ghirl.dbDir at a graph subfolder and creates it. Each test must assign the graph field from its
 * loader, because tearDown freezes and closes that graph without a null check. The tests cover
 * which text values reach the graph, the size of the citation field, and how author full names and
 * affiliations are derived.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.PubMedEfetchParser;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Config;
import ghirl.util.Distribution;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PubMedEfetchParserTest extends GhirlTestSupport {

	private static final Logger logger = Logger.getLogger(PubMedEfetchParserTest.class);

	MutableTextGraph graph;
	File testdir;

	@Before
	public void setUp() {
		Config.setProperty("ghirl.dbDir", "tests/PubMedEfetchParserTest/graph");
		testdir = new File("tests/PubMedEfetchParserTest");
		File dbdir = new File(testdir,"graph");
		// mkdir creates only the graph level, so tests/PubMedEfetchParserTest must already exist.
		if(!dbdir.exists())
			dbdir.mkdir();
	}

	@After
	public void tearDown() {
		graph.freeze();
		graph.close();
	}


	@Test
	public void testUpdate() throws IOException {
		// Only this test opens a named graph, db, in mode 'w' under the folder set in setUp.
		GraphLoader loader = new GraphLoader(new MutableTextGraph("db",'w'));
		graph = (MutableTextGraph)loader.getGraph();
		PubMedEfetchParser parser = new PubMedEfetchParser(loader,testdir);
		parser.update();
		assertPresent(graph,"Vohradsky");
		assertPresent(graph,"microarray");
		assertPresent(graph,"Prague");
		assertPresent(graph,"10391217");
		assertPresent(graph,"Algorithms");
		assertPresent(graph,"aheadofprint");
		
		// The ArticleId elements and their values, such as the PMC id and the DOI, must also
		// appear.
		assertPresent(graph,"ArticleId");
		assertPresent(graph,"PubStatus");
		assertPresent(graph,"PMC1802551");
		assertPresent(graph,"10.1093/nar/gkl1001");
	}
	
	@Test
	public void testGetField() {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		graph = (MutableTextGraph)loader.getGraph();
		PubMedEfetchParser parser = new PubMedEfetchParser(loader,testdir);
		parser.update();
		// The test takes the first instance reached through isaInverse from the PubmedArticle node
		// as the paper under test.
		GraphId main_paper = (GraphId)graph.walk1((GraphId)graph.asQueryDistribution("PubmedArticle").iterator().next(),"isaInverse").iterator().next();
		String fieldId = "papervisualizer.cites";
		Distribution result = parser.getField(fieldId,main_paper);
		// The test expects 29 nodes in the cites field of that paper.
		Assert.assertEquals("Size of citation pool",29,result.size());
		Iterator it = result.iterator();
		while(it.hasNext()) {
			GraphId node = (GraphId)it.next();
			System.out.println(graph.getTextContent(node));
		}
	}

	@Test
	public void testAuthorFields() {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		graph = (MutableTextGraph)loader.getGraph();
		PubMedEfetchParser parser = new PubMedEfetchParser(loader,testdir);
		parser.update();
		Assert.assertEquals("Jiri Vohradsky", authorField(parser, "fullname", "Vohradsky"));
		// no ForeName: the initials stand in
		Assert.assertEquals("M Kralova", authorField(parser, "fullname", "Kralova"));
		Assert.assertTrue(authorField(parser, "affiliation", "Vohradsky").startsWith("Institute of Microbiology"));
		// no forename or initials: the last name alone; a collective name alone: no full name
		loader.loadLine("edge isa anon Author");
		loader.loadLine("node TEXT$Moss Moss");
		loader.loadLine("edge hasLastName anon TEXT$Moss");
		loader.loadLine("edge isa group Author");
		Assert.assertEquals("Moss", authorField(parser, "fullname", "Moss"));
		// For an author without any name parts, getField returns null rather than an empty result.
		Assert.assertNull(parser.getField("authorvisualizer.fullname", GraphId.fromString("group")));
	}

	private String authorField(PubMedEfetchParser parser, String field, String lastName) {
		// The helper finds the first author linked to the last-name text node and returns the text
		// of the first value of the field. It throws if no author has that last name or the field
		// has no value.
		GraphId author = (GraphId)graph.walk1(GraphId.fromString("TEXT$"+lastName),"hasLastNameInverse").iterator().next();
		return graph.getTextContent((GraphId)parser.getField("authorvisualizer."+field,author).iterator().next());
	}


}
