/*
 * Checks text values rather than building them. make walks the given nodes and counts those whose
 * flavor is not TEXT. If any are found it throws IllegalArgumentException naming the count, the
 * provider and the last bad node seen. It adds nothing to the graph and has no fields, so text
 * values end the recursion of VisualizerSupport.make, which catches the exception and logs it.
 */
package edu.cmu.querendipity.visualizer;

import edu.cmu.querendipity.parser.SchemaProvider;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.util.Distribution;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Simple text visualizer. Just make sure all distributions from a provider are
 * of a particular type.
 */
public class TextVisualizer implements Visualizer {

    protected static TextVisualizer instance = null;

    /**
     * The instance is created on the first call rather than at class load.
     */
    public static TextVisualizer getVisualizer() {
        if (instance == null)
            instance = new TextVisualizer();
        return instance;
    }

    private TextVisualizer() {
    }

    /**
     * @see edu.cmu.querendipity.visualizer.Visualizer#make(ghirl.graph.GraphLoader,
     *      edu.cmu.querendipity.parser.SchemaProvider, ghirl.util.Distribution)
     */
    @Override
    public void make(GraphLoader loader, SchemaProvider provider, Distribution d) {
        // The whole distribution is scanned before throwing so that the message gives the full
        // count. For example, three nodes with two of another flavor yield "2 invalid node(s)"
        // plus the later of those two in iteration order. d must not be null. VisualizerSupport
        // calls this only after fanEdges has accepted a non-null distribution.
        int invalidCount = 0;
        String lastInvalid = "";
        for (Iterator<GraphId> it = d.iterator(); it.hasNext();) {
            GraphId node = it.next();
            if (!node.getFlavor().equals("TEXT")) {
                ++invalidCount;
                lastInvalid = node.toString();
            }
        }
        if (invalidCount > 0) {
            throw new IllegalArgumentException(invalidCount
                    + " invalid node(s) from provider "
                    + provider.getClass().getName() + ".\nNodes must have flavor "
                    + "TEXT" + ", not " + lastInvalid);
        }
    }

    /**
     * @see edu.cmu.querendipity.visualizer.Visualizer#getFields()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Field> getFields() {
        return Collections.EMPTY_LIST;
    }

    /**
     * @see edu.cmu.querendipity.visualizer.Visualizer#getVisType()
     */
    @Override
    public String getVisType() {
        return null;
    }

    /**
     * @see edu.cmu.querendipity.visualizer.Visualizer#getExtendableEntities(ghirl.graph.Graph)
     */
    @Override
    public Distribution getExtendableEntities(Graph graph) {
        return null;
    }

}
