// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import ghirl.util.Distribution;

import java.util.Set;

/**
 * A graph of labelled, directed edges. Each edge L from a to b comes with its inverse, LInverse
 * from b to a.
 */
public interface Graph {
	boolean contains(GraphId id);

	/** The node's id if the graph holds it, else null. */
	GraphId getNodeId(String flavor, String shortName);

	/** The targets of the node's edges with this label, each once with weight 1. */
	Distribution walk1(GraphId id, String label);

	/** The targets of all the node's edges. */
	Distribution walk1(GraphId id);

	Set<String> getEdgeLabels(GraphId id);

	/** The text of a TEXT node; for any other node its short name. */
	String getTextContent(GraphId id);

	/** Every node, sorted by name. */
	GraphId[] getOrderedIds();

	/** The node named q if there is one, else the TEXT nodes holding every term of q. */
	Distribution asQueryDistribution(String q);
}
