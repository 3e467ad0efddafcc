package edu.cmu.querendipity.visualizer;

import edu.cmu.querendipity.parser.SchemaProvider;

import ghirl.graph.Graph;
import ghirl.graph.GraphLoader;
import ghirl.util.Distribution;

import java.util.List;

/**
 * Visualizers are used to represent a particular type of data, given as ghirl
 * nodes.
 * <p>
 * They produce a display language form of the underlying data representing the
 * nodes.
 * <p>
 * They are used to mix different parsers, by only specifying which edges should
 * be imported rather than what should be the internal representation.
 */

public interface Visualizer {
	/**
	 * Links a node to the key of a field its provider did not supply.
	 * PaperVisualizer.getExtendableEntities reads these marks.
	 */
	public static final String EDGE_MISSING = "vt:missing";
	/**
	 * Links each node that is made to the visualizer's vis type, for example a paper node to
	 * "vt:paper".
	 */
	public static final String EDGE_ISA = "vt:isa";

	/**
	 * For all items in the distribution, use the loader to create entries in
	 * the graph to represent the node that could come from the given provider.
	 * It is possible, and encouraged, that this distribution will be a strict
	 * subset of all those items that the provider could make. It will not be
	 * the case however that the distribution will contain nodes other than that
	 * of the provider.
	 */
	public void make(GraphLoader loader, SchemaProvider provider, Distribution d);

	/**
	 * Return a list of extendable entities such as EDGES-to-add or NODES-to-ADD
	 * that, if found, could be of better use to the visualizer if added to a
	 * dataset.
	 * 
	 * In the case of an edge, as with papers where one might ask for the
	 * 'hasgene: null' substitution, the returning distribution will be a
	 * distribution of NODES that do not have edges added. In the provided
	 * example, papers without "vt:hasGene" edges will be returned.
	 * 
	 * It is then only a matter of finding a way to add the correct data to the
	 * dataset.
	 */
	Distribution getExtendableEntities(Graph graph);

	/**
	 * TextVisualizer and NodeVisualizer return null here.
	 */
	public String getVisType();

	/**
	 * Each field's visualizer is applied to the values the provider returns for that field's key.
	 */
	public List<Field> getFields();

}
