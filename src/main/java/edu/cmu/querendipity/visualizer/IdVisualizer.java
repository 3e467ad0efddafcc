/*
 * Makes identifier nodes. VisualizerSupport tags each one vt:id and links it by vt:ofType to the
 * text values the provider gives for idvisualizer.type, which TextVisualizer then checks.
 * GeneVisualizer and PaperVisualizer send their id fields here.
 */
package edu.cmu.querendipity.visualizer;

import ghirl.graph.Graph;
import ghirl.util.Distribution;

import java.util.ArrayList;
import java.util.List;

/**
 * Visualizer for records that are globally identified by a (type, ID) pair.
 */
public class IdVisualizer extends VisualizerSupport {

	public static final String VIS_TYPE = "vt:id";
	public static final String FIELDTYPE="idvisualizer";
	public static final String FIELD_IDTYPE = FIELDTYPE + ".type";

	public static final String EDGE_IDTYPE = "vt:ofType";
	
	/**
	 * The static block below fills this with the one type field before the instance is built.
	 */
	private static ArrayList<Field> fields = new ArrayList<Field>();
	static {
		fields.add(new Field(FIELD_IDTYPE, EDGE_IDTYPE, TextVisualizer.getVisualizer()));
	}
	
	private static IdVisualizer instance = new IdVisualizer();
	public static IdVisualizer getVisualizer() {
		return instance;
	}
	private IdVisualizer() {}
	
	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getVisType()
	 */
	public String getVisType() {
		return VIS_TYPE;
	}
	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getFields()
	 */
	public List<Field> getFields() {
		return fields;
	}
	
	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getExtendableEntities(ghirl.graph.Graph)
	 */
	@Override
	public Distribution getExtendableEntities(Graph graph) {
		return null;
	}
}
