// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

public interface Closable {
	void close();
}
