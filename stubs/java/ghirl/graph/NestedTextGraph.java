// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

/**
 * A graph in memory that starts with all of its base graph. What is added to it is not added to
 * the base, and closing it leaves the base open.
 */
public class NestedTextGraph extends MutableTextGraph {
	public NestedTextGraph(MutableTextGraph base) {
		GraphLoader loader = new GraphLoader(this);
		for (String line : base.lines()) loader.loadLine(line);
	}
}
