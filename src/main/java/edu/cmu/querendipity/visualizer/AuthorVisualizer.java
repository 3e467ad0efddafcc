/*
 * Turns an author node into graph edges. VisualizerSupport.make tags the node vt:author. For each
 * of the four fields it then asks the provider for the value under the field key and links that
 * value by the field's edge. The values go to TextVisualizer, which rejects any node that is not
 * TEXT. One instance is kept and handed out by getVisualizer.
 */
package edu.cmu.querendipity.visualizer;

import ghirl.graph.Graph;
import ghirl.util.Distribution;

import java.util.ArrayList;
import java.util.List;

public class AuthorVisualizer extends VisualizerSupport {

	/**
	 * This is declared above the static block, so the list exists when the block fills it, because
	 * Java runs static initializers in textual order.
	 */
	private static List<Field> fields = new ArrayList<Field>();
	// Fields
	public static final String VIS_TYPE="vt:author";
	public static final String FIELDTYPE = "authorvisualizer";
	public static final String FIELD_FULLNAME = FIELDTYPE + ".fullname";
	public static final String EDGE_FULLNAME = "vt:hasFullName";
	public static final String FIELD_FIRSTNAME = FIELDTYPE + ".firstname";
	public static final String EDGE_FIRSTNAME = "vt:hasFirstName";
	public static final String FIELD_SURNAME = FIELDTYPE + ".surname";
	public static final String EDGE_SURNAME = "vt:hasSurname";
	public static final String FIELD_AFFILIATION = FIELDTYPE + ".affiliation";
	public static final String EDGE_AFFILIATION = "vt:hasAffiliation";

	static {
		fields.add(new Field(FIELD_FULLNAME, EDGE_FULLNAME, TextVisualizer.getVisualizer()));
		fields.add(new Field(FIELD_FIRSTNAME, EDGE_FIRSTNAME, TextVisualizer.getVisualizer()));
		fields.add(new Field(FIELD_SURNAME, EDGE_SURNAME, TextVisualizer.getVisualizer()));
		fields.add(new Field(FIELD_AFFILIATION, EDGE_AFFILIATION, TextVisualizer.getVisualizer()));
	}

	private static AuthorVisualizer instance = new AuthorVisualizer();
	public static AuthorVisualizer getVisualizer() {
		return instance;
	}
	private AuthorVisualizer() {
	}

	/**
	 * @see edu.cmu.querendipity.visualizer.Visualizer#getExtendableEntities(ghirl.graph.Graph)
	 */
	@Override
	public Distribution getExtendableEntities(Graph graph) {
		return null;
	}
	@Override
	public List<Field> getFields() {
		return fields;
	}
	@Override
	public String getVisType() {
		return VIS_TYPE;
	}



}
