package edu.cmu.querendipity.visualizer;

import edu.cmu.querendipity.GhirlMaker;
import edu.cmu.querendipity.parser.SchemaProvider;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.NodeFilter;
import ghirl.util.Distribution;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * For each node, writes an isa edge and one edge per field value, then passes the values to that
 * field's own visualizer.
 */
public abstract class VisualizerSupport extends GhirlMaker implements Visualizer {
	private static final Logger logger = Logger.getLogger(VisualizerSupport.class);

	/**
	 * Handles translation of distribution to visualization language.
	 * 
	 * If the distribution 'd' contains nodes whose Flavor it finds it cannot
	 * process it should throw a runtime IllegalArgumentException
	 */
	public void make(GraphLoader loader, SchemaProvider provider,
			Distribution d) {
		// A null distribution is logged and nothing is made.
		if (d == null) {
			logger.warn("Got null distribution? from provider "
					+ provider.getClass().getName());
			return;
		}
		logger.info("Making " + d.size() + " nodes in visualizer "
				+ this.getClass().getName());
		for (Iterator<GraphId> it = d.iterator(); it.hasNext();) {
			GraphId node = it.next();
			make(loader, provider, node);
		}
	}

	/**
	 * Returns the number of edges written, or -1 when to is null. An empty distribution returns 0,
	 * counts as supported and leaves no missing mark.
	 */
	protected int fanEdges(GraphLoader loader, String e, String from,
			Distribution to) {
		loader.getGraph().melt();
		int nedges = 0;
		if (to == null)
			return -1; // an error condition
		for (Iterator<GraphId> it = to.iterator(); it.hasNext();) {
			GraphId tonode = it.next();
			loader.loadLine(edge(e, from, tonode.toString()));
			nedges++;
		}
		return nedges;
	}

	public void make(GraphLoader loader, SchemaProvider provider, GraphId node) {
		loader.getGraph().melt();
		// A paper already typed has been made, so a cycle of cited papers ends here. Nodes of other
		// kinds, such as an id shared by two sources, are made for each source.
		if (getVisType().equals(PaperVisualizer.VIS_TYPE)
				&& new NodeFilter(EDGE_ISA + "=" + getVisType()).accept(loader.getGraph(), node)) return;
		// The node is typed first, so it carries an isa edge even when every field is missing.
		loader.loadLine(edge(EDGE_ISA, node.toString(), getVisType()));

		for (Field f : getFields()) {

			Distribution v = provider.getField(f.fieldkey, node);

			// A null result from the provider, as ZoteroParser gives for books, records a
			// vt:missing edge to the field key in place of value edges.
			if (fanEdges(loader, f.edge, node.toString(), v) < 0) {
				logger.warn("Parser " + provider.getClass().getSimpleName()
						+ " does not support \"" + f.fieldkey + "\" on node \""
						+ node.toString() + "\"");
				loader.loadLine(edge(EDGE_MISSING, node.toString(), f.fieldkey));
				// not found or null
			} else {
				try {
					// For FIELD_CITES this calls PaperVisualizer again, this time on the cited
					// papers not yet made.
					f.visualizer.make(loader, provider, v);
				} catch (IllegalArgumentException e) {
					logger.error("Invalid node type for field " + f.fieldkey
							+ " on node " + node.toString(), e);
				}
			}
		}
	}

}
