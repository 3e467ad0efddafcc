/*
 * Makes paper nodes and finds papers that could be completed. VisualizerSupport.make tags each
 * paper vt:paper and sends eight fields to the id, gene, author, text and node visualizers. Cited
 * papers come back into this same visualizer, and an already-typed paper is skipped, which ends
 * citation cycles. A field the provider cannot supply leaves a vt:missing edge.
 * getExtendableEntities reads those edges back and returns the id terms of papers that still lack
 * a field once other papers with the same term are counted.
 */
package edu.cmu.querendipity.visualizer;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PaperVisualizer extends VisualizerSupport {

    private static final Logger logger = Logger.getLogger(PaperVisualizer.class);


    public static final String FIELD_ID = "papervisualizer.id";
    public static final String FIELD_TOPIC = "papervisualizer.topic";
    public static final String FIELD_GENE = "papervisualizer.gene";
    public static final String FIELD_CITES = "papervisualizer.cites";
    public static final String FIELD_AUTHOR = "papervisualizer.author";
    public static final String FIELD_URL = "papervisualizer.url";
    public static final String FIELD_TITLE = "papervisualizer.title";
    public static final String FIELD_LIBRARYCATALOG = "papervisualizer.librarycatalog";
    public static final String VIS_TYPE = "vt:paper";
    public static final String FIELDTYPE = "papervisualizer";

    public static final String EDGE_ID = "vt:hasId";
    public static final String EDGE_TOPIC = "vt:hasTopic";
    public static final String EDGE_GENE = "vt:hasGene";
    public static final String EDGE_CITES = "vt:citesPaper";
    public static final String EDGE_AUTHOR = "vt:writtenByAuthor";
    public static final String EDGE_URL = "vt:hasURL";
    public static final String EDGE_TITLE = "vt:title";
    public static final String EDGE_LIBRARYCATALOG = "vt:librarycatalog";

    public static ArrayList<Field> fields = new ArrayList<Field>();
    static {
        fields.add(new Field(FIELD_ID, EDGE_ID,
                IdVisualizer.getVisualizer()));
        // This uses the two-argument Field, so topic values get a vt:hasTopic edge and nothing
        // else.
        fields.add(new Field(FIELD_TOPIC, EDGE_TOPIC)); // currently does nothing
        fields.add(new Field(FIELD_GENE, EDGE_GENE,
                GeneVisualizer.getVisualizer()));

        // Calls getVisualizer while the class is still initializing, so cited papers are handed to
        // this same instance.
        fields.add(new Field(FIELD_CITES, EDGE_CITES, getVisualizer()));
        fields.add(new Field(FIELD_AUTHOR, EDGE_AUTHOR, AuthorVisualizer
                .getVisualizer()));
        fields.add(new Field(FIELD_URL, EDGE_URL, TextVisualizer
                .getVisualizer()));
        fields.add(new Field(FIELD_TITLE, EDGE_TITLE, TextVisualizer
                .getVisualizer()));
        fields.add(new Field(FIELD_LIBRARYCATALOG, EDGE_LIBRARYCATALOG,
                TextVisualizer.getVisualizer()));
    }

    /**
     * This must keep no initializer. An explicit = null would run after the static block and
     * replace the instance that the cites field already holds.
     */
    protected static PaperVisualizer instance;

    public static PaperVisualizer getVisualizer() {
        if (instance == null)
            instance = new PaperVisualizer();
        return instance;
    }

    private PaperVisualizer() {
    }

    @Override
    public String getVisType() {
        return VIS_TYPE;
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    /**
     * @see edu.cmu.querendipity.visualizer.Visualizer#getExtendableEntities(ghirl.graph.Graph)
     */
    @Override
    public Distribution getExtendableEntities(Graph graph) {

        // Collects, over all fields, the id terms whose papers all lack that field. The lookup
        // below takes the first vt:paper node, so the graph must already hold papers made by this
        // visualizer.
        Distribution result = new TreeDistribution();

        // for each field we want to show, for those papers that do not
        // support that field
        for (Field f : fields) {

            // get the papers that are marked as missing a value for this
            // field
            Distribution papersWithMissing = new NodeFilter(EDGE_MISSING
                    + "=/\\$" + f.fieldkey + "/").filter(
                    graph, graph.walk1((GraphId) graph.asQueryDistribution(VIS_TYPE)
                            .iterator().next(), EDGE_ISA + "Inverse"));
            logger.debug(f.fieldkey + ": papersWithMissing="
                    + papersWithMissing.size());
            // No paper is marked as missing this field, so there is nothing to trace.
            if (papersWithMissing.size() == 0)
                continue;
            // Aliases are found through id terms, so papers with no id cannot be matched and are
            // only reported.
            if (f.edge.equals(EDGE_ID)) {
                logger.error("Missing " + papersWithMissing.size()
                        + " papers without IDs!");
                continue;
            }

            // Convert the list of papers to the list of all their pmids
            PathSearcher paperToPmid = new PathSearcher(join(" ",
                    EDGE_ID, "_hasTerm"), graph);
            // Maps the missing papers through vt:hasId and then _hasTerm to the terms of their
            // ids.
            Distribution missingPmids = paperToPmid.search(papersWithMissing);
            logger.debug(f.fieldkey + ": missingPmids="
                    + missingPmids.size());

            // Get the list of all their papers with an ID with *ANY* form
            Distribution papersAlii = new PathSearcher(join(" ",
                    "_inFile", EDGE_ID + "Inverse"),
                    graph).search(missingPmids);
            logger
                    .debug(f.fieldkey + ": papersAlii="
                            + papersAlii.size());

            // drop the papers we started from, keeping only their aliases
            for (Iterator it = papersWithMissing.iterator(); it.hasNext();) {
                // This removes from papersAlii, not from the distribution being iterated. Any
                // paper that also lacks the field is one of the starting papers, so it never
                // survives as an alias.
                papersAlii.remove(it.next());
            }
            logger.debug(f.fieldkey
                    + ": papersAlii (cleaned)=" + papersAlii.size());

            // get all those papers' pmids
            Distribution informedPmids = paperToPmid.search(papersAlii);
            logger.debug(f.fieldkey + ": informedPmids="
                    + informedPmids.size());

            // remove from our return set those pmids whose other papers
            // already have this 'Field'
            for (Iterator it = informedPmids.iterator(); it.hasNext();) {
                // Worked case: papers A and B share term T, and only A lacks the gene field.
                // missingPmids is {T}, the aliases are {B}, and informedPmids is {T}, so T is
                // dropped. If B also lacked the field, B would have been removed above and T would
                // stay.
                missingPmids.remove(it.next());
            }

            logger.debug(f.fieldkey
                    + ": missingPmids(cleaned)=" + missingPmids.size()
                    + "\n");

            // Merges the terms left for this field into the result, together with their total
            // weight.
            result.addAll(missingPmids.getTotalWeight(), missingPmids);
        }

        return result;
    }
}
