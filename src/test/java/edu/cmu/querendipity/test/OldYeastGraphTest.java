package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.OldstyleSchemaProvider;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;

import org.junit.Assert;
import org.junit.Test;

/**
 * A small graph in the old yeast layout: papers with keywords text, authors and the genes they
 * mention.
 */
public class OldYeastGraphTest extends GhirlTestSupport {
	static final String[] OLD_YEAST_GRAPH = {
		"edge isa p1 paper",
		"node TEXT$p1-kw Roe J, Lund E. \"Heme in yeast.\" Yeast 1999",
		"edge hasKeywords p1 TEXT$p1-kw",
		"edge paperIsWrittenByAuthor p1 Roe_J",
		"node TEXT$Roe_J-kw Jan Roe",
		"edge hasKeywords Roe_J TEXT$Roe_J-kw",
		"edge paperIsWrittenByAuthor p1 Lund_E",
		"edge geneIsMentionedInPaper CYC1 p1",
		"edge hasId CYC1 S000001",
		"edge isa S000001 sgdid",
		"edge keyGeneIsAssociatedWithAuxGene CYC1 CYC7",
		"edge isa p2 paper",
		"node TEXT$p2-kw Lund E. Yeast 2001",
		"edge hasKeywords p2 TEXT$p2-kw",
		"edge geneIsMentionedInPaper CYC1 p2",
	};

	static GraphLoader load(MutableGraph graph) {
		GraphLoader loader = new GraphLoader(graph);
		for (String line : OLD_YEAST_GRAPH) loader.loadLine(line);
		return loader;
	}

	@Test
	public void testSchemaProvider() {
		GraphLoader loader = load(new MutableTextGraph());
		MutableGraph graph = loader.getGraph();
		OldstyleSchemaProvider provider = new OldstyleSchemaProvider(loader);
		PaperVisualizer.getVisualizer().make(loader, provider, provider.getNodes("vt:paper"));

		GraphId p1 = GraphId.fromString("p1");
		GraphId title = (GraphId) graph.walk1(p1, "vt:title").iterator().next();
		Assert.assertEquals("Heme in yeast.", graph.getTextContent(title));
		Assert.assertEquals(title, graph.walk1(p1, "hasTitle").iterator().next());
		// an author's full name is its keywords text; Lund_E has none
		GraphId fullname = (GraphId) new PathSearcher("vt:writtenByAuthor vt:hasFullName", graph).search(p1).iterator().next();
		Assert.assertEquals("Jan Roe", graph.getTextContent(fullname));
		// the gene's SGDID is typed sgdid, the paper's own id PMID
		Assert.assertEquals("$sgdid", new PathSearcher("vt:hasGene vt:hasId vt:ofType", graph).search(p1).iterator().next().toString());
		Assert.assertEquals("TEXT$PMID", new PathSearcher("vt:hasId vt:ofType", graph).search(p1).iterator().next().toString());
		// keywords with no quoted title: the title is marked missing
		Assert.assertTrue(new NodeFilter("vt:missing=$papervisualizer.title").accept(graph, GraphId.fromString("p2")));
	}
}
