/*
 * Loads a ghirl text graph from "nodes.ghirl" and "edges.ghirl", freezes it, and prints the
 * "paper" node if the graph has one.
 */
package edu.cmu.querendipity.old.apps;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Distribution;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CheckForMissingCitationGraph {

	public static void main(String[] args) throws FileNotFoundException, IOException {
		//check graph:
		MutableGraph g = new MutableTextGraph("yeast-17-mar-2010", 'a');
		GraphLoader el = new GraphLoader(g);
		el.load(new File("nodes.ghirl"));
		el.load(new File("edges.ghirl"));
		// Freezing comes after both files are loaded, so every edge is in place before the lookup.
		g.freeze();

		Distribution d = g.asQueryDistribution("paper");
		// An empty distribution means there is no "paper" node, and nothing is printed.
		if (d.size()>0) {
			GraphId paper = (GraphId) d.iterator().next();
			System.out.println("Found paper node:" + paper.toString());
		}
	}


}
