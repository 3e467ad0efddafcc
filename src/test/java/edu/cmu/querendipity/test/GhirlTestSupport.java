/*
 * Test base class whose assertions run a query or a one-step walk on any Graph and fail through
 * JUnit, so tests that extend it can check what a load produced.
 */
package edu.cmu.querendipity.test;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.util.Distribution;

import java.util.Iterator;

import org.junit.Assert;

/**
 * Assertions on what a query finds in a graph.
 */
public class GhirlTestSupport {

	public void assertPresent(Graph graph, String s) {
		Assert.assertTrue(s + " should be in the graph", graph.asQueryDistribution(s).size() > 0);
	}

	public void assertAbsent(Graph graph, String s) {
		Assert.assertEquals(s + " should not be in the graph", 0, graph.asQueryDistribution(s).size());
	}

	public void assertFlavor(Graph graph, String s, String flavor) {
		// Checked first, because the loop below would pass with no matches at all.
		assertPresent(graph, s);
		for (Iterator it = graph.asQueryDistribution(s).iterator(); it.hasNext();)
			Assert.assertEquals(flavor, ((GraphId) it.next()).getFlavor());
	}

	/** The node named type has n nodes along isaInverse. */
	public void assertNumberOfEntities(Graph graph, String type, int n) {
		// walk1 yields each target once, so duplicate isa edges don't raise the count.
		Distribution d = graph.walk1(GraphId.fromString(type), "isaInverse");
		Assert.assertEquals("Number of " + type, n, d.size());
	}
}
