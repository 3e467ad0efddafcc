package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.FBrfParser;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.PathSearcher;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * Loads the FlyBase reference sample and makes its papers, checking the fields of the first.
 */
public class FBrfParserTest extends GhirlTestSupport {

	@Test
	public void testFields() {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		MutableGraph graph = loader.getGraph();
		FBrfParser parser = new FBrfParser(loader, new File("flybase-reporting-references-data"));
		parser.update();
		Assert.assertEquals(3, parser.getNodes("vt:paper").size());
		PaperVisualizer.getVisualizer().make(loader, parser, parser.getNodes("vt:paper"));

		GraphId paper = (GraphId) graph.walk1(GraphId.fromString("TEXT$FBrf0000001"), "hasidInverse").iterator().next();
		Assert.assertEquals("[Les Valaisans: Drosophila of the Alpine valleys]", texts(graph, paper, "vt:title"));
		Assert.assertEquals("[Ana Diaz, Sara Roe]", texts(graph, paper, "vt:writtenByAuthor vt:hasFullName"));
		Assert.assertEquals("[http://fulltext.example/10001]", texts(graph, paper, "vt:hasURL"));
		// the FlyBase id and the PubMed dbxref, typed by the id's acode and the dbxref's name
		Assert.assertEquals("[FBrf, pubmed]", texts(graph, paper, "vt:hasId vt:ofType"));
		// the third paper has no dbxref: its id keeps weight 1
		paper = (GraphId) graph.walk1(GraphId.fromString("TEXT$FBrf0000003"), "hasidInverse").iterator().next();
		Assert.assertEquals(1, parser.getField("papervisualizer.id", paper).getTotalWeight(), 0);
		// an author with a surname alone is named by it
		loader.loadLine("edge isa anon author");
		loader.loadLine("node TEXT$Moss Moss");
		loader.loadLine("edge hassurname anon TEXT$Moss");
		Assert.assertEquals("Moss", graph.getTextContent((GraphId) parser.getField("authorvisualizer.fullname", GraphId.fromString("anon")).iterator().next()));
	}

	private String texts(MutableGraph graph, GraphId from, String path) {
		Set<String> texts = new TreeSet<String>();
		for (Iterator it = new PathSearcher(path, graph).search(from).iterator(); it.hasNext();)
			texts.add(graph.getTextContent((GraphId) it.next()));
		return texts.toString();
	}
}
