/*
 * Lists the fields a gene node is made with. Id values go to IdVisualizer and names to
 * TextVisualizer. Topic values go to NodeVisualizer, which links them by vt:hasTopic but makes
 * nothing more. VisualizerSupport.make walks this list in order for each gene node it is given.
 */
package edu.cmu.querendipity.visualizer;

import ghirl.graph.Graph;
import ghirl.util.Distribution;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple gene visualizer
 */
public class GeneVisualizer extends VisualizerSupport {

	public static final String VIS_TYPE="vt:gene";
	public static final String FIELDTYPE="genevisualizer";
	/**
	 * The list is public and mutable, and getFields returns this same object, so an entry added
	 * from outside changes how each later gene node is made.
	 */
	public static ArrayList<Field> fields = new ArrayList<Field>();
	
	public static final String FIELD_ID = FIELDTYPE + ".id";
	public static final String FIELD_NAME = FIELDTYPE + ".name"; 	// add a name
	public static final String FIELD_TOPIC = FIELDTYPE + ".topic"; 	// does nothing yet
	
	public static final String EDGE_ID = "vt:hasId";
	public static final String EDGE_NAME = "vt:hasName";
	public static final String EDGE_TOPIC = "vt:hasTopic";
	
	static {
		fields.add(new Field (FIELD_ID, EDGE_ID, IdVisualizer.getVisualizer()));
		fields.add(new Field (FIELD_NAME, EDGE_NAME, TextVisualizer.getVisualizer()));
		fields.add(new Field (FIELD_TOPIC, EDGE_TOPIC));
	}
	private static GeneVisualizer instance = new GeneVisualizer();
	public static GeneVisualizer getVisualizer() {
		return instance;
	}
	private GeneVisualizer() {}
	
	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getExtendableEntities(ghirl.graph.Graph)
	 */
	@Override
	public Distribution getExtendableEntities(Graph graph) {
		return null;
	}

	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getFields()
	 */
	@Override
	public List<Field> getFields() {
		return fields;
	}

	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getVisType()
	 */
	@Override
	public String getVisType() {
		return VIS_TYPE;
	}
}
