// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.graph;

import ghirl.util.Config;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A graph held in memory. A named graph is kept as node and edge lines in the file
 * graph.ghirl of the folder ghirl.dbDir/name, written on freeze and close.
 * <p>
 * Text index: each term of a TEXT node's text (a lowercased run of letters and digits) is a node
 * TERM$term, with edges _hasTerm from the text node and _inFile back to it. These are derived
 * and not kept.
 */
public class MutableTextGraph implements MutableGraph, Closable {
	private static final String HAS_TERM = "_hasTerm";
	private static final String IN_FILE = "_inFile";
	private static final Pattern TERM = Pattern.compile("[\\p{L}\\p{N}]+");

	private final Map<GraphId, Map<String, Set<GraphId>>> edges = new LinkedHashMap<GraphId, Map<String, Set<GraphId>>>();
	private final Map<GraphId, String> texts = new HashMap<GraphId, String>();
	/** Where a named graph is kept; null for a graph in memory only. */
	private File file;

	public MutableTextGraph() {
	}

	/**
	 * @param mode 'w' starts empty and replaces what was kept; 'a' opens what is kept, if any
	 */
	public MutableTextGraph(String name, char mode) throws IOException {
		file = keptFile(name);
		file.getParentFile().mkdirs();
		if (mode != 'w' && file.exists()) new GraphLoader(this).load(file);
	}

	protected static File keptFile(String name) {
		return new File(new File(Config.getProperty("ghirl.dbDir"), name), "graph.ghirl");
	}

	@Override
	public void melt() {
	}

	@Override
	public void freeze() {
		if (file == null) return;
		try (Writer out = new FileWriter(file)) {
			for (String line : lines()) out.write(line + "\n");
		} catch (IOException e) {
			throw new IllegalStateException("Couldn't write graph " + file, e);
		}
	}

	@Override
	public void close() {
		freeze();
	}

	/** The node and edge lines that make this graph, derived ones left out. */
	protected List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (GraphId id : edges.keySet()) {
			if (id.getFlavor().equals("TERM")) continue;
			String text = texts.get(id);
			lines.add("node " + id + (text == null ? "" : " " + text.trim().replaceAll("\\s+", " ")));
		}
		for (Map.Entry<GraphId, Map<String, Set<GraphId>>> from : edges.entrySet()) {
			for (Map.Entry<String, Set<GraphId>> label : from.getValue().entrySet()) {
				String l = label.getKey();
				if (l.endsWith("Inverse") || l.equals(HAS_TERM) || l.equals(IN_FILE)) continue;
				for (GraphId to : label.getValue()) lines.add("edge " + l + " " + from.getKey() + " " + to);
			}
		}
		return lines;
	}

	@Override
	public void addNode(GraphId id, String text) {
		labels(id);
		if (text == null || !id.getFlavor().equals("TEXT")) return;
		for (GraphId term : targets(id, HAS_TERM)) {
			unlink(HAS_TERM, id, term);
			unlink(IN_FILE, term, id);
		}
		texts.put(id, text);
		for (String term : terms(text)) {
			addEdge(HAS_TERM, id, new GraphId("TERM", term));
			addEdge(IN_FILE, new GraphId("TERM", term), id);
		}
	}

	@Override
	public void addEdge(String label, GraphId from, GraphId to) {
		labels(from).computeIfAbsent(label, k -> new LinkedHashSet<GraphId>()).add(to);
		labels(to).computeIfAbsent(label + "Inverse", k -> new LinkedHashSet<GraphId>()).add(from);
	}

	private void unlink(String label, GraphId from, GraphId to) {
		labels(from).get(label).remove(to);
		labels(to).get(label + "Inverse").remove(from);
	}

	private Map<String, Set<GraphId>> labels(GraphId id) {
		return edges.computeIfAbsent(id, k -> new LinkedHashMap<String, Set<GraphId>>());
	}

	private Set<GraphId> targets(GraphId id, String label) {
		Map<String, Set<GraphId>> l = edges.get(id);
		Set<GraphId> t = l == null ? null : l.get(label);
		return t == null ? new HashSet<GraphId>() : new LinkedHashSet<GraphId>(t);
	}

	private static Set<String> terms(String text) {
		Set<String> terms = new LinkedHashSet<String>();
		for (Matcher m = TERM.matcher(text); m.find();) terms.add(m.group().toLowerCase());
		return terms;
	}

	private static Distribution distribution(Set<GraphId> ids) {
		Distribution d = new TreeDistribution();
		for (GraphId id : ids) d.add(1.0, id);
		return d;
	}

	@Override
	public boolean contains(GraphId id) {
		return edges.containsKey(id);
	}

	@Override
	public GraphId getNodeId(String flavor, String shortName) {
		GraphId id = new GraphId(flavor, shortName);
		return contains(id) ? id : null;
	}

	@Override
	public Distribution walk1(GraphId id, String label) {
		return distribution(targets(id, label));
	}

	@Override
	public Distribution walk1(GraphId id) {
		Set<GraphId> all = new LinkedHashSet<GraphId>();
		for (String label : getEdgeLabels(id)) all.addAll(targets(id, label));
		return distribution(all);
	}

	@Override
	public Set<String> getEdgeLabels(GraphId id) {
		Map<String, Set<GraphId>> l = edges.get(id);
		return l == null ? new HashSet<String>() : new LinkedHashSet<String>(l.keySet());
	}

	@Override
	public String getTextContent(GraphId id) {
		String text = texts.get(id);
		return text == null ? id.getShortName() : text;
	}

	@Override
	public GraphId[] getOrderedIds() {
		GraphId[] ids = edges.keySet().toArray(new GraphId[0]);
		Arrays.sort(ids, Comparator.comparing(GraphId::toString));
		return ids;
	}

	/**
	 * The node named q alone if there is one; else each TEXT node holding every term of q,
	 * weighted by the share of its terms that q names, so a text that is just q comes first.
	 */
	@Override
	public Distribution asQueryDistribution(String q) {
		GraphId id = GraphId.fromString(q);
		if (contains(id)) return new TreeDistribution(id);
		Distribution d = new TreeDistribution();
		Set<String> qterms = terms(q);
		if (qterms.isEmpty()) return d;
		for (GraphId text : targets(new GraphId("TERM", qterms.iterator().next()), IN_FILE)) {
			Set<String> nodeterms = terms(texts.get(text));
			if (nodeterms.containsAll(qterms)) d.add((double) qterms.size() / nodeterms.size(), text);
		}
		return d;
	}
}
