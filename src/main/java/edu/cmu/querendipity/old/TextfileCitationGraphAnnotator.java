/*
 * Swaps the loader of the citation-graph annotator for one that writes to output.ghirl in the data
 * directory. Whether to run is decided by collecting, into readyPapers, the nodes reached from
 * this annotator's own node over needsAnnotatorInverse edges.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.PathSearcher;
import ghirl.graph.TextfileGraphLoader;
import ghirl.util.TreeDistribution;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A citation-graph annotator that writes its results to output.ghirl in the configured data directory.
 */
public class TextfileCitationGraphAnnotator extends CitationGraphAnnotator {
	private static final Logger logger = Logger.getLogger(TextfileCitationGraphAnnotator.class);
	
	public TextfileCitationGraphAnnotator(String name) {
		super(name);
	}
	
	@Override
	protected GraphLoader makeGraphLoader(MutableGraph g) {
		try {
			return new TextfileGraphLoader(g,new File(datadir.getPath() + File.separatorChar +
					"output.ghirl"));
		} catch (IOException e) {
			// makeGraphLoader declares no checked IOException, so a missing or unwritable output
			// file becomes an unchecked exception.
			throw new IllegalStateException("Couldn't get GHIRL output file!",e);
		}
	}
	
	@Override
	public boolean shouldRun(MutableGraph g) {
		// The annotator node is looked up by this annotator's name with an empty prefix; a graph
		// without that node makes shouldRun false before any search.
		GraphId annotatorRoot = g.getNodeId("",name);
		if(annotatorRoot==null) {
			logger.warn("No annotator node! "+name+" can't run.");
			return false;
		}
		
		// annotator can run on things pointed at by "needsAnnotator"
		PathSearcher ps = new PathSearcher("needsAnnotatorInverse");
		ps.setGraph(g);
		// readyPapers is kept on the instance, so it holds the result of the latest shouldRun
		// call; an empty distribution means nothing to annotate and gives false.
		readyPapers = ps.search(new TreeDistribution(annotatorRoot));
		logger.info("Found "+readyPapers.size()+" papers ready for annotation by "+name);
		if(readyPapers.size()>0) return true;
		return false;
	}
}
