/*
 * Runs ZoteroParser against the Zotero data under tests/ZoteroTest. One test loads the data and
 * checks that a sample of node names exists. The other picks nodes by hand through known text
 * values and checks what getField returns for author and paper field keys, including null for
 * fields a book does not support. Each test must assign graph, because tearDown freezes and closes
 * it.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.ZoteroParser;
import edu.cmu.querendipity.visualizer.AuthorVisualizer;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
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

public class ZoteroParserTest extends GhirlTestSupport {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(ZoteroParserTest.class);

	/**
	 * Set by each test, and read by tearDown and by search.
	 */
	MutableTextGraph graph;
	File testdir;

	@Before
	public void setUp() {
		// mkdir below creates only the last level, so tests/ZoteroTest must already exist.
		Config.setProperty("ghirl.dbDir", "tests/ZoteroTest/graph");
		testdir = new File("tests/ZoteroTest");
		File dbdir = new File(testdir, "graph");
		if (!dbdir.exists())
			dbdir.mkdir();
	}

	@After
	public void tearDown() {
		graph.freeze(); // Snapshot database
		graph.close();
	}

	/**
	 * Loads the Zotero data from tests/ZoteroTest into the graph database
	 * under tests/ZoteroTest/graph and checks that some of its nodes exist.
	 * 
	 * @throws IOException
	 */
	@Test
	public void testUpdate() throws IOException {
		// Opens a named graph in write mode, unlike testGetField, which uses the no-argument
		// graph.
		GraphLoader loader = new GraphLoader(new MutableTextGraph("db", 'w'));
		graph = (MutableTextGraph) loader.getGraph();
		ZoteroParser parser = new ZoteroParser(loader, testdir);

		parser.update();

		assertPresent(graph, "Scholar");
		assertPresent(graph, "07");
		assertPresent(graph, "z:Attachment");
		assertPresent(graph, "J.");
		assertPresent(graph, "109");
		assertPresent(graph, "#item_1607");
		assertPresent(graph, "2009-10-27");
	}

	// Picks an author node by hand through its surname and checks the author
	// fields, then checks the paper fields reached from that author and from
	// other hand-picked items.
	@Test
	public void testGetField() {		
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		graph = (MutableTextGraph) loader.getGraph();
		
		ZoteroParser parser = new ZoteroParser(loader, testdir);
		parser.update();

		// Finds the text node for a known surname and walks the inverse of hasfoaf:surname to its
		// person, keeping only the first hit.
		GraphId Person = (GraphId) graph.walk1((GraphId) graph.asQueryDistribution("Roe").iterator().next(),
				"hasfoaf:surnameInverse").iterator().next();
		String fieldId = AuthorVisualizer.FIELD_FULLNAME;
		Distribution result = parser.getField(fieldId, Person);
		Assert.assertEquals("J. K.L Roe", graph.getTextContent((GraphId) result.iterator().next()));
		// The full-name field must yield exactly one text node.
		Assert.assertEquals("Size of citation pool", 1, result.size());
		// a person with a surname alone is named by it
		loader.loadLine("edge isa anon foaf:Person");
		loader.loadLine("node TEXT$Moss Moss");
		loader.loadLine("edge hasfoaf:surname anon TEXT$Moss");
		Assert.assertEquals("Moss", graph.getTextContent((GraphId) parser.getField(fieldId, GraphId.fromString("anon")).iterator().next()));

		// Accepts nodes reached by any hasfoaf:Person edge, which confirms the person sits in the
		// container that the next path climbs from.
		NodeFilter isSurname = new NodeFilter("hasfoaf:PersonInverse=*");
		Assert.assertTrue("Not a foaf:surname for some reason", isSurname.accept(graph, Person));

		// get all documents by that author
		result = search(Person, "hasfoaf:PersonInverse hasrdf:liInverse hasrdf:SeqInverse hasbib:authorsInverse");
		Assert.assertTrue(result.size() > 0);

		// Person now holds a document, and its author field must give two author nodes.
		Person = (GraphId) result.iterator().next();
		fieldId = PaperVisualizer.FIELD_AUTHOR;
		result = parser.getField(fieldId, Person);
		Assert.assertEquals("Size of citation pool", 2, result.size());

		String articleTitle = "Yph1p, an ORC-Interacting Protein Potential Links between Cell Proliferation Control, DNA Replication, and Ribosome Biogenesis";
		// Reaches the article from its item id through the inverse of rdf:about, then checks its
		// type before reading its single title.
		GraphId articleForTitle = (GraphId) graph.walk1((GraphId) graph.asQueryDistribution("#item_1606").iterator().next(),
				"hasrdf:aboutInverse").iterator().next();
		Assert.assertTrue(new NodeFilter("isa=$bib:Article").accept(graph, articleForTitle));
		fieldId = PaperVisualizer.FIELD_TITLE;
		result = parser.getField(fieldId, articleForTitle);
		Assert.assertEquals("Should have only one title", 1, result.size());
		Assert.assertEquals(articleTitle, graph.getTextContent((GraphId) result.iterator().next()));

		// Testing URL
		String url = "http://www.springerlink.com/content/m03741822g3ug51l/fulltext.html";
		// Starts from the nodes that match a fragment of the URL, then follows the inverse of
		// rdf:about to the document.
		GraphId document = (GraphId) search(graph.asQueryDistribution("m03741822g3ug51l"), "hasrdf:aboutInverse").iterator().next();
		Assert.assertTrue("Must start from a bib:Document", new NodeFilter("hasdc:identifier=*").accept(graph, document));
			fieldId = PaperVisualizer.FIELD_URL;
		result = parser.getField(fieldId, document);
		Assert.assertEquals("Must have only one matching document", 1, result.size());
		Assert.assertEquals(url , graph.getTextContent((GraphId) result.iterator().next()));
			// Testing URL on another GraphId
			GraphId attachment = (GraphId) graph.walk1((GraphId) graph.asQueryDistribution("#item_806").iterator().next(),
					"hasrdf:aboutInverse").iterator().next();
			fieldId = PaperVisualizer.FIELD_URL;
			result = parser.getField(fieldId, attachment);
			// The attachment of a second item must resolve to the same URL, with one result.
			Assert.assertEquals("http://www.springerlink.com/content/m03741822g3ug51l/fulltext.html", 
					graph.getTextContent((GraphId) result.iterator().next()));
			Assert.assertEquals("Size of citation pool", 1, result.size());
		
		// testing books and journals
		String fields[] = {PaperVisualizer.FIELD_AUTHOR,
				PaperVisualizer.FIELD_CITES,
				PaperVisualizer.FIELD_GENE, PaperVisualizer.FIELD_ID,
				PaperVisualizer.FIELD_TITLE,PaperVisualizer.FIELD_URL };
		// For a node typed book, getField must return null rather than an empty distribution for
		// each of the six paper fields. In VisualizerSupport.make, null produces a vt:missing
		// edge.
		GraphId book_node = (GraphId) graph.walk1((GraphId) graph.asQueryDistribution("book").iterator().next(),
		"hasz:itemTypeInverse").iterator().next();
		for(String field: fields){
			Assert.assertEquals("Books should not be supported",null, parser.getField(field, book_node));
		}
		// A journal reached by its title must answer the paper title field with one text node.
		GraphId journal_node = (GraphId) graph.walk1((GraphId) graph.asQueryDistribution("Cell").iterator().next(),
				"hasdc:titleInverse").iterator().next();
		fieldId = PaperVisualizer.FIELD_TITLE ;
		result = parser.getField(fieldId, journal_node);
		Assert.assertEquals("Cell", graph.getTextContent((GraphId) result.iterator().next()));
		Assert.assertEquals("Size of citation pool", 1, result.size());
		
		// Prints the returned titles, and no assertion depends on the output.
		Iterator<GraphId>it = result.iterator();
		while(it.hasNext()==true){
			GraphId node = it.next();
			System.out.println(graph.getTextContent(node));
			
		}
		
	}

	/**
	 * Runs a path from either a single node or a distribution, and returns null for any other
	 * argument.
	 */
	private Distribution search(Object node, String path) {
		PathSearcher searcher = new PathSearcher(path);
		searcher.setGraph(graph);

		if (node instanceof GraphId)
			return searcher.search((GraphId) node);
		else if (node instanceof Distribution)
			return searcher.search((Distribution) node);
		else
			return null;
	}
}
