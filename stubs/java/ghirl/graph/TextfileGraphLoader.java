// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A GraphLoader that also writes every line it is given to a file, made anew.
 */
public class TextfileGraphLoader extends GraphLoader {
	private final Writer out;

	public TextfileGraphLoader(MutableGraph graph, File file) throws IOException {
		super(graph);
		out = new FileWriter(file);
	}

	@Override
	public boolean loadLine(String line) {
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException("Couldn't write line " + line, e);
		}
		return super.loadLine(line);
	}
}
