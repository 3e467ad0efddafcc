package edu.cmu.querendipity.test;

import edu.cmu.querendipity.old.apps.CheckForMissingCitationGraph;
import edu.cmu.querendipity.old.apps.ConvertYeastGraph;
import edu.cmu.querendipity.parser.OldstyleSchemaProvider;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.graph.TextGraph;
import ghirl.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

/**
 * The README's small graph in the old yeast layout, example/old-yeast, read by
 * OldstyleSchemaProvider and by the old yeast graph apps.
 */
public class OldYeastGraphTest extends GhirlTestSupport {

	@Test
	public void testSchemaProvider() throws IOException {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		loader.load(new File("example/old-yeast/graph.ghirl"));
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

	@Test
	public void testConvertYeastGraph() throws IOException {
		Config.setProperty("ghirl.dbDir", "example");
		ConvertYeastGraph.main(new String[] { "old-yeast", "new-yeast" });
		TextGraph converted = new TextGraph("new-yeast");
		assertNumberOfEntities(converted, "paper", 2);
		assertNumberOfEntities(converted, "author", 2);
		// CYC1 and its aux gene CYC7
		assertNumberOfEntities(converted, "gene", 2);
		Assert.assertEquals(2, converted.walk1(GraphId.fromString("CYC1"), "mentionsInverse").size());
		// both papers link Lund_E, though it is copied once
		Assert.assertEquals(2, converted.walk1(GraphId.fromString("$Lund_E"), "hasAuthorInverse").size());
		// an author with no keywords is named from its short name
		GraphId name = (GraphId) converted.walk1(GraphId.fromString("$Lund_E"), "hasKeywords").iterator().next();
		Assert.assertEquals("Lund E", converted.getTextContent(name));
	}

	@Test
	public void testCheckForMissingCitationGraph() throws IOException {
		Config.setProperty("ghirl.dbDir", "target/yeast-graphs");
		Files.write(Paths.get("nodes.ghirl"), "node p1\n".getBytes());
		Files.write(Paths.get("edges.ghirl"), "edge isa p1 paper\n".getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CheckForMissingCitationGraph.main(new String[0]);
		} finally {
			System.setOut(out);
			Files.delete(Paths.get("nodes.ghirl"));
			Files.delete(Paths.get("edges.ghirl"));
		}
		Assert.assertEquals("Found paper node:$paper", printed.toString().trim());
	}
}
