package edu.cmu.querendipity;

import edu.cmu.querendipity.old.AbstractCrawlerAnnotator;
import edu.cmu.querendipity.old.PubMedEfetchAnnotator;
import edu.cmu.querendipity.parser.PubMedEfetchParser;
import edu.cmu.querendipity.parser.SchemaProvider;
import edu.cmu.querendipity.visualizer.PaperVisualizer;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.util.Distribution;

import java.io.File;
import java.util.Iterator;

/**
 * Fetches the PubMed records of the papers that miss a field, and loads them.
 */
public class PubMedEfetchExtender {
	private GraphLoader loader;
	private File dir;

	public PubMedEfetchExtender(GraphLoader loader, File dir) {
		this.loader = loader;
		this.dir = dir;
	}

	/**
	 * Downloads into dir one efetch file per id of the papers that PaperVisualizer can extend,
	 * then loads dir.
	 * @return the parser that loaded the records
	 */
	public SchemaProvider update() {
		Distribution ids = PaperVisualizer.getVisualizer().getExtendableEntities(loader.getGraph());
		for (Iterator it = ids.iterator(); it.hasNext();) {
			String pmid = ((GraphId) it.next()).getShortName();
			AbstractCrawlerAnnotator.wget(String.format(PubMedEfetchAnnotator.EFETCH_URL, pmid), new File(dir, pmid + ".xml"));
		}
		PubMedEfetchParser parser = new PubMedEfetchParser(loader, dir);
		parser.update();
		return parser;
	}
}
