/*
 * Declares an auxiliary-gene edge name, but never runs: shouldRun returns false and run does
 * nothing.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.MutableGraph;

// TODO this doesn't do anything yet
public class GeneAnnotator extends AbstractCrawlerAnnotator {
	public static final String HASAUXGENE_EDGE = "hasAuxilliaryGene";

	@Override
	public boolean shouldRun(MutableGraph g) {
		return false;
	}

	@Override
	public void run(MutableGraph g) {
	}

}
