/*
 * Checks that GenericXmlGhirlAdapter turns XML and RDF files into graph entities, using the
 * inherited GhirlTestSupport helpers to look nodes up by name, flavor and count. Each test gets a
 * fresh MutableTextGraph from setUp, which tearDown closes. The test points the adapter at that
 * graph through a GraphLoader and a data folder, parses one file and then checks the result. Most
 * tests freeze the graph before checking, but testEqualSubtrees checks its count without freezing.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.GenericXmlGhirlAdapter;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenericXmlGhirlAdapterTest extends GhirlTestSupport {

	MutableTextGraph graph;

	@Before
	public void setUp() {
		graph = new MutableTextGraph();
	}

	@After
	public void tearDown() {
		// The graph is still null here if the MutableTextGraph constructor in setUp threw.
		if(graph != null)
			graph.close();
	}

	@Test
	public void test() {
		File data = new File("tests/GenericXmlGhirlAdapterTest");
		GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
		// The data folder passed here is the same one the parsed files are taken from.
		xmlghirl.initialize("", new GraphLoader(graph), data);
		xmlghirl.parseFile(new File(data,"single.xml"));
		// Loading ends here, and the checks that follow run against the frozen graph.
		graph.freeze();
		assertPresent(graph,"entry");
		assertPresent(graph,"first");
		assertPresent(graph,"second");
		assertPresent(graph,"third");
		assertPresent(graph,"fourth");
		assertPresent(graph,"name");
		// In single.xml, the family-member names are expected as nodes of flavor TEXT, while the
		// element names above only need to be present.
		assertFlavor(graph,"grandmother","TEXT");
		assertFlavor(graph,"oldestDaughter","TEXT");
		assertFlavor(graph,"oldestSon","TEXT");
		assertFlavor(graph,"oldestGranddaughter","TEXT");
		assertFlavor(graph,"oldestGrandson","TEXT");
		assertFlavor(graph,"youngestGrandson","TEXT");
		assertFlavor(graph,"youngestGranddaughter","TEXT");
	}
	
	@Test
	public void testMutliple() {
		File data = new File("tests/GenericXmlGhirlAdapterTest");
		GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
		xmlghirl.initialize("", new GraphLoader(graph), data);
		xmlghirl.parseFile(new File(data,"multiple.xml"));
		graph.freeze();

		// The root element of multiple.xml is not expected to become an entity, although the
		// elements nested under it are.
		assertAbsent(graph,"entries");
		
		assertPresent(graph,"entry");
		assertPresent(graph,"first");
		assertPresent(graph,"second");
		assertPresent(graph,"third");
		assertPresent(graph,"fourth");
		assertPresent(graph,"party");
		assertPresent(graph,"union");
		assertPresent(graph,"name");
		assertPresent(graph,"grandmother");
		assertPresent(graph,"oldestDaughter");
		assertPresent(graph,"oldestSon");
		assertPresent(graph,"granddaughter");
		assertPresent(graph,"oldestGranddaughter");
		assertPresent(graph,"youngestGranddaughter");
		assertPresent(graph,"grandson");
		assertPresent(graph,"oldestGrandson");
		assertPresent(graph,"youngestGrandson");

		// These counts follow the number of occurrences in multiple.xml: two entry elements, four
		// first, three second, and one each of third and fourth.
		assertNumberOfEntities(graph,"entry",2);
		assertNumberOfEntities(graph,"first",4);
		assertNumberOfEntities(graph,"second",3);
		assertNumberOfEntities(graph,"third",1);
		assertNumberOfEntities(graph,"fourth",1);
		assertNumberOfEntities(graph,"party",2);
	}

	@Test
	public void testEqualSubtrees() throws IOException {
		File file = new File("target/equal-subtrees.xml");
		// The file holds two entry elements with identical content, and the expected count of 1 at
		// the end means that equal subtrees merge into a single entity. Files.writeString throws
		// if the target folder does not exist.
		Files.writeString(file.toPath(), "<r><entry><name>x</name></entry><entry><name>x</name></entry></r>");
		GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
		// The data folder here is target, the parent of the written file.
		xmlghirl.initialize("", new GraphLoader(graph), file.getParentFile());
		xmlghirl.parseFile(file);
		assertNumberOfEntities(graph,"entry",1);
	}

	@Test
	public void testZotero() {
		File data = new File("tests/GenericXmlGhirlAdapterTest");
		GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
		xmlghirl.initialize("", new GraphLoader(graph), data);
		xmlghirl.parseFile(new File(data,"Zotero-short.rdf"));
		graph.freeze();

		// The rdf:RDF root is expected to be absent, just as the root element of multiple.xml is.
		// Namespaced tags are looked up with their prefixes as written, for example bib:Book.
		assertAbsent(graph,"rdf:RDF");

		assertPresent(graph,"bib:Book");
		assertPresent(graph,"bib:Document");
		assertPresent(graph,"z:Attachment");
		assertPresent(graph,"bib:Article");
		
		// These names are attributes and elements nested below the top-level items, and each one
		// must appear somewhere in the graph.
		String[] secondlevel = new String[] {
				"rdf:about", 
				"dc:identifier", "dcterms:URI", "rdf:value", "dc:title", "dcterms:dateSubmitted",
				"dcterms:isPartOf",
				"z:Website", "link:link", "z:itemType", "link:charset",
				"bib:Journal", 
				"bib:authors", "rdf:Seq", "rdf:li", "foaf:Person", "foaf:givenname", "foaf:surname",
				"z:libraryCatalog", "link:type"
		};
		for(String tag : secondlevel) {
			assertPresent(graph,tag);
		}
	}
}
