/*
 * A visualizer that does nothing, for field values that need only their edge. make ignores its
 * input, and there are no fields and no vis type. Field falls back to it when no visualizer is
 * given.
 */
package edu.cmu.querendipity.visualizer;

import edu.cmu.querendipity.parser.SchemaProvider;

import ghirl.graph.Graph;
import ghirl.graph.GraphLoader;
import ghirl.util.Distribution;

import java.util.Collections;
import java.util.List;

/**
 * Visualizer that makes nothing for its nodes and has no fields.
 */

public class NodeVisualizer implements Visualizer {
	
	private static NodeVisualizer instance = new NodeVisualizer();
	public static NodeVisualizer getVisualizer() { return instance; }
	
	public void make(GraphLoader loader, SchemaProvider provider, Distribution d) {
	}

	@Override
	public Distribution getExtendableEntities(Graph graph) {
		return null;
	}

	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getFields()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Field> getFields() {
		// This is a raw, immutable empty list, which is why the unchecked warning is suppressed,
		// and callers must not add to it.
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getVisType()
	 */
	@Override
	public String getVisType() {
		return null;
	}

}
