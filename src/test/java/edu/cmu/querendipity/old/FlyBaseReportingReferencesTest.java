/*
 * Exercises FlyBaseReportingReferences by parsing its configured XML input into an in-memory
 * MutableTextGraph and checking node counts per flavor, query hits and publication typing. Each
 * test calls limitPubs before run, because endElement stops the parse with a SAXException once
 * that many publications close. testRun2 runs twice over one graph with the fixed pad "5", so node
 * ids (sha1 of tag, line count, height and pad) repeat for the first publication.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Distribution;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class FlyBaseReportingReferencesTest  {
	/**
	 * Rebuilt before every test, so limits and files set in one test never carry into another.
	 */
	FlyBaseReportingReferences ann;
	
	private static final String NAME = "flybase-reporting-references";

	/**
	 * The constructor picks the input file from the raw-data property and the limit from MAX_PUBS.
	 */
	@Before
	public void setUp() throws Exception {
		ann = new FlyBaseReportingReferences(NAME);
	}
	@Ignore
	public void testPersistantRun() throws IOException {
		MutableGraph g = new MutableTextGraph(NAME + "-bdb", 'w');
		// run(g) uses a timestamp pad, so ids differ from one run to the next.
		ann.run(g);
		g.freeze();
	}
	@Test
	public void testRun1(){
		MutableGraph g = new MutableTextGraph();
		ann.limitPubs(1);
		ann.run(g);
		Assert.assertTrue(g.asQueryDistribution("au") != null);
		Assert.assertTrue(g.asQueryDistribution("au").size() > 0);
		GraphId termtext = new GraphId("TERM","TEXT");
		GraphId[] nodes = g.getOrderedIds();
		for (GraphId node : nodes) {
			printId(node,g);
			Assert.assertFalse(termtext.equals(node));
		}
		Assert.assertEquals(54L, nodes.length);
	}
	/**
	 * Groups ids by flavor and prints each group under a header line.
	 */
	private void printSortedIds(GraphId[] nodes,Graph g) {
		HashMap<String,ArrayList<GraphId>> sorted = new HashMap<String,ArrayList<GraphId>>(3);
		for (GraphId id : nodes) {
			if (!sorted.containsKey(id.getFlavor())) {
				sorted.put(id.getFlavor(), new ArrayList<GraphId>());
			}
			sorted.get(id.getFlavor()).add(id);
		}
		for (Map.Entry<String,ArrayList<GraphId>> entry : sorted.entrySet()) {
			System.out.println("=============== " + entry.getKey() + "$");
			for (GraphId node : entry.getValue()) {
				printId(node,g);
			}
		}
	}
	@Test
	public void testRun2() {
		MutableGraph g = new MutableTextGraph();
		ann.limitPubs(1);
		ann.run(g,"5");
		GraphId[] firstNodes = g.getOrderedIds();
		HashMap<String,ArrayList<GraphId>> sorted = new HashMap<String,ArrayList<GraphId>>(3);
////////////////////////////////////// SECOND PUBLICATION /////////////////////////////////////////
		ann.limitPubs(2);
		g.melt();
		ann.run(g,"5");
		g.freeze();
		assertInGraph("Valaisans",g);
		GraphId termtext = new GraphId("TERM","TEXT");
		GraphId[] secondNodes = g.getOrderedIds();
		// Count nodes added on second publication, and the types thereof
		HashSet<GraphId> secondset = new HashSet<GraphId>();
		HashMap<String,Integer> types = new HashMap<String,Integer>(3);
		for (GraphId id : secondNodes) {
			if (!types.containsKey(id.getFlavor())) {
				types.put(id.getFlavor(), 0);
			}
			types.put(id.getFlavor(), types.get(id.getFlavor())+1);
			secondset.add(id);
		}
		for (Map.Entry<String,Integer> entry :types.entrySet()) {
			System.err.println("Added " + entry.getValue() + "\t" + entry.getKey());
		}
		// These totals cover all 71 nodes: 26+18+27=71, matching the length asserted below.
		Assert.assertEquals("Anonymous nodes added",(long)26,(long)types.get(""));
		Assert.assertEquals("TEXT nodes added",(long)18,(long)types.get("TEXT"));
		Assert.assertEquals("TERM nodes added",(long)27,(long)types.get("TERM"));
		// Count nodes we were supposed to skip, using the first iteration of nodes
		for (String s : types.keySet()) {
			types.put(s,0);
		}
		// Each first-run id still present is removed from secondset and counted: 22+12+20=54, the
		// same total testRun1 expects for one publication.
		for (GraphId id : firstNodes) {
			if (secondset.remove(id)) {
				types.put(id.getFlavor(),types.get(id.getFlavor())+1);
			}
		}
		for (Map.Entry<String,Integer> entry :types.entrySet()) {
			System.err.println("Removed " + entry.getValue() + "\t" + entry.getKey());
		}
		Assert.assertEquals("Anonymous nodes removed",(long)22,(long)types.get(""));
		Assert.assertEquals("TEXT nodes removed",(long)12,(long)types.get("TEXT"));
		Assert.assertEquals("TERM nodes removed",(long)20,(long)types.get("TERM"));
		// Various types of GraphId, and how many remain
		sorted = new HashMap<String,ArrayList<GraphId>>(3);
		for (GraphId id : secondset) {
			if (!sorted.containsKey(id.getFlavor())) {
				sorted.put(id.getFlavor(), new ArrayList<GraphId>());
			}
			sorted.get(id.getFlavor()).add(id);
		}
		for (Map.Entry<String,ArrayList<GraphId>> entry :sorted.entrySet()) {
			System.err.println("Remaining " + entry.getValue().size() + "\t" + entry.getKey());
		}
		// What is left is new with publication two: 4+6+7=17=71-54.
		Assert.assertEquals("Anonymous nodes left",(long)4,(long)sorted.get("").size());
		Assert.assertEquals("TEXT nodes left",(long)6,(long)sorted.get("TEXT").size());
		Assert.assertEquals("TERM nodes left",(long)7,(long)sorted.get("TERM").size());
		// These should be somewhere in the distribution
		assertInGraph("sara",g);
		assertInGraph("argentina",g);
		assertInGraph("TEXT$a7d07cb",g);
		// No TERM$TEXT node may exist
		for (GraphId node : secondNodes) {
			Assert.assertFalse("TERM$TEXT is supposed to be gone, gone, gone!",termtext.equals(node));
		}
		Assert.assertEquals(71L,secondNodes.length);
		// Exactly two nodes reach publication through isaInverse, so the repeated first
		// publication was not typed twice.
		Assert.assertEquals("Publications typed", 2, g.walk1(GraphId.fromString("publication"), "isaInverse").size());
	}
	@SuppressWarnings("deprecation")
	public void assertInGraph(String s, Graph g) {
		Distribution d = g.asQueryDistribution(s);
		Assert.assertTrue(d != null);
		Assert.assertTrue(s +" should be in the graph!",d.size() > 0);
	}
	@SuppressWarnings("deprecation")
	public void printId(GraphId node,Graph g) {
		String id = node.toString();			
		Distribution d = g.walk1(node, "isa");
		String type = "(none)";
		if (d.size() > 0) {
			type = d.iterator().next().toString();
		}
		String text = g.getTextContent(node);
		System.out.println(type + " " + id + " " + (id.equals(text) ? "" : text));
	}
	@Test
	@Ignore
	public void foo() {
		// " \n ".split("\n") gives two pieces, so 2-1=1 newline; characters() pads text with
		// spaces so trailing newlines still split this way.
		Assert.assertEquals(1, " \n ".split("\n").length - 1);
	}
	@Test
	public void testRemoval() {
		MutableGraph g = new MutableTextGraph();
		GraphLoader loader = new GraphLoader(g);
		loader.loadLine("node TEXT$foo a b c");
		loader.loadLine("node TEXT$bar d e f");
		loader.loadLine("edge isa TEXT$foo metasyntactic");
		loader.loadLine("edge isa TEXT$bar metasyntactic");
		loader.loadLine("edge hasnext TEXT$foo TEXT$bar");
		g.freeze();
		assertInGraph("$metasyntactic",g);
		assertInGraph("TEXT$foo",g);
		assertInGraph("b",g);
		GraphId[] nodes = g.getOrderedIds();
		HashSet<GraphId> set = new HashSet<GraphId>();
		for (GraphId id : nodes) {
			set.add(id);
		}
		// Removing the id from a local set leaves the graph untouched, so "b" is still found.
		set.remove(nodes[1]);
		assertInGraph("b",g);
	}
	
	@Test
	public void testUnlikeDuplicates() throws IOException {
		// in each author the text leaf repeats the summary of the attribute leaf before it
		Files.write(Paths.get("target/unlike.xml"), ("<chado>"
				+ "<publication><author><x a=\"b\"/><x>a b</x></author></publication>\n"
				+ "<publication><author><y a=\"b\"/><y>a b</y></author></publication></chado>").getBytes());
		// setFile resolves the name against datadir and appends .xml.
		ann.setFile("../target/unlike");
		MutableGraph g = new MutableTextGraph();
		// In the first author, x with a="b" summarizes to "x a b", and the text x also becomes "x
		// a b" but has a TEXT$ id, so it maps to the first x and is not written. The y summaries
		// differ from the x ones, so their lines reach the graph.
		ann.run(g);
		// the second author differs from the first, so its lines are written
		Assert.assertNotNull(g.getNodeId("", "y"));
	}

	@Test
	public void memoryTest() {
		ann.limitPubs(3);
		// With a null graph no loader is made, so only the .ghirl file is written.
		ann.run(null,"5");
	}
}
