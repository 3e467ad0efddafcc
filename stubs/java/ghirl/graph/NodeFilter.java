// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.util.Iterator;

/**
 * "LABEL=VALUE" accepts the nodes with a LABEL edge to a match of VALUE: * matches any node,
 * /REGEX/ a node whose name it matches whole, anything else the node of that name.
 */
public class NodeFilter {
	private final String label;
	private final String value;

	public NodeFilter(String spec) {
		int i = spec.indexOf('=');
		label = spec.substring(0, i);
		value = spec.substring(i + 1);
	}

	public boolean accept(Graph graph, GraphId id) {
		boolean regex = value.length() > 1 && value.startsWith("/") && value.endsWith("/");
		for (Iterator<?> it = graph.walk1(id, label).iterator(); it.hasNext();) {
			String target = it.next().toString();
			if (value.equals("*")
					|| (regex ? target.matches(value.substring(1, value.length() - 1))
							: target.equals(GraphId.fromString(value).toString())))
				return true;
		}
		return false;
	}

	public Distribution filter(Graph graph, Distribution d) {
		Distribution result = new TreeDistribution();
		for (Iterator<?> it = d.iterator(); it.hasNext();) {
			GraphId id = (GraphId) it.next();
			if (accept(graph, id)) result.add(d.getWeight(id), id);
		}
		return result;
	}
}
