// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.util.Iterator;

/**
 * Walks a path of edge labels, separated by whitespace, in turn. Each step's target gets the sum
 * of its sources' weights.
 */
public class PathSearcher {
	private final String[] labels;
	private Graph graph;

	public PathSearcher(String path) {
		labels = path.trim().split("\\s+");
	}

	public PathSearcher(String path, Graph graph) {
		this(path);
		setGraph(graph);
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}

	public Distribution search(GraphId start) {
		return search(new TreeDistribution(start));
	}

	public Distribution search(Distribution start) {
		Distribution current = start;
		for (String label : labels) {
			Distribution next = new TreeDistribution();
			for (Iterator<?> it = current.iterator(); it.hasNext();) {
				GraphId from = (GraphId) it.next();
				for (Iterator<?> to = graph.walk1(from, label).iterator(); to.hasNext();)
					next.add(current.getWeight(from), to.next());
			}
			current = next;
		}
		return current;
	}
}
