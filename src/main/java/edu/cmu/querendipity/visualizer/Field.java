/*
 * Binds a provider field key to the edge that carries its values and to the visualizer that makes
 * them. When no visualizer is given, NodeVisualizer is used.
 */
package edu.cmu.querendipity.visualizer;

public class Field {
	public Field(String key, String edgename) {
		this(key, edgename, NodeVisualizer.getVisualizer());
	}
	public Field(String key, String edgename, Visualizer vis) {
		fieldkey = key;
		edge = edgename;
		visualizer = vis;
	}
	public String fieldkey;
	public String edge;
	public Visualizer visualizer;
}
