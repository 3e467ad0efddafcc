// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

/**
 * A node name: a flavor and a short name, printed as flavor$shortName. Plain nodes have the
 * flavor "", text nodes TEXT, the terms of the text index TERM.
 */
public class GraphId {
	private final String flavor;
	private final String shortName;

	public GraphId(String flavor, String shortName) {
		this.flavor = flavor;
		this.shortName = shortName;
	}

	/** The text before the first $ is the flavor; with no $ the flavor is "". */
	public static GraphId fromString(String s) {
		int i = s.indexOf('$');
		return i < 0 ? new GraphId("", s) : new GraphId(s.substring(0, i), s.substring(i + 1));
	}

	public String getFlavor() {
		return flavor;
	}

	public String getShortName() {
		return shortName;
	}

	@Override
	public String toString() {
		return flavor + "$" + shortName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GraphId && flavor.equals(((GraphId) o).flavor)
				&& shortName.equals(((GraphId) o).shortName);
	}

	@Override
	public int hashCode() {
		return 31 * flavor.hashCode() + shortName.hashCode();
	}
}
