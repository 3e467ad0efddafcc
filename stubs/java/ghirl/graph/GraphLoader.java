// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads lines of the forms "node ID [TEXT...]" and "edge LABEL FROM TO" into a graph. Blank lines
 * and # comments are accepted and change nothing.
 */
public class GraphLoader {
	private final MutableGraph graph;

	public GraphLoader(MutableGraph graph) {
		this.graph = graph;
	}

	public MutableGraph getGraph() {
		return graph;
	}

	/** @return false, changing nothing, for a line of no known form */
	public boolean loadLine(String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#")) return true;
		String[] parts = s.split("\\s+");
		if (parts[0].equals("node") && parts.length > 1) {
			String[] node = s.split("\\s+", 3);
			graph.addNode(GraphId.fromString(node[1]), node.length > 2 ? node[2] : null);
			return true;
		}
		if (parts[0].equals("edge") && parts.length == 4) {
			graph.addEdge(parts[1], GraphId.fromString(parts[2]), GraphId.fromString(parts[3]));
			return true;
		}
		return false;
	}

	public void load(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null;) loadLine(line);
		}
	}
}
