// The README's example: loads the SGD gene literature file and a PubMed efetch file into one
// graph, builds the display graph of their papers, and prints how many papers, authors and genes
// it holds. Run it from the project folder (see the README).
import edu.cmu.querendipity.parser.PubMedEfetchParser;
import edu.cmu.querendipity.parser.SgdGeneLiteratureParser;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;

import java.io.File;

public class PaperCounts {
	public static void main(String[] args) {
		GraphLoader loader = new GraphLoader(new MutableTextGraph());
		PaperVisualizer papers = PaperVisualizer.getVisualizer();

		SgdGeneLiteratureParser sgd = new SgdGeneLiteratureParser(loader); // data/gene_literature.tab
		sgd.update();
		papers.make(loader, sgd, sgd.getNodes("vt:paper"));

		PubMedEfetchParser pubmed = new PubMedEfetchParser(loader, new File("tests/PubMedEfetchParserTest"));
		pubmed.update();
		papers.make(loader, pubmed, pubmed.getNodes("vt:paper"));

		Graph graph = loader.getGraph();
		for (String type : new String[] { "vt:paper", "vt:author", "vt:gene" })
			System.out.println(type + " " + graph.walk1(GraphId.fromString(type), "vt:isaInverse").size());
	}
}
