// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

public interface MutableGraph extends Graph {
	void melt();

	void freeze();

	/** Makes the node if it is new; text, if not null, becomes the text of a TEXT node. */
	void addNode(GraphId id, String text);

	void addEdge(String label, GraphId from, GraphId to);
}
