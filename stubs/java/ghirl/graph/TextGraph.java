// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import java.io.File;
import java.io.IOException;

/**
 * A kept graph opened read-only: what is done to it is never written back.
 */
public class TextGraph extends MutableTextGraph {
	public TextGraph(String name) throws IOException {
		File kept = keptFile(name);
		if (!kept.exists()) throw new IOException("No graph kept in " + kept.getParent());
		new GraphLoader(this).load(kept);
	}
}
