package edu.cmu.querendipity.old;

import ghirl.graph.MutableGraph;

import java.io.File;

/**
 * An annotator that the Controller runs over a graph when it has work there.
 */
public interface CrawlerAnnotator {
	public boolean shouldRun(MutableGraph g);

	public void run(MutableGraph g);

	public String getName();

	public File getDataDirectory();
}
