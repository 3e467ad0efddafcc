package edu.cmu.querendipity.old;

import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the annotators that have work over one named graph.
 */
public class Controller {
	protected MutableGraph graph;
	protected List<CrawlerAnnotator> annotators = new ArrayList<CrawlerAnnotator>();
	protected List<CrawlerAnnotator> schedule = new ArrayList<CrawlerAnnotator>();

	/** Opens the named graph, or starts it empty if none is kept. */
	public Controller(String name) throws IOException {
		this(name, new MutableTextGraph(name, 'a'));
	}

	public Controller(String name, MutableGraph graph) {
		this.graph = graph;
	}

	public MutableGraph getGraph() {
		return graph;
	}

	/** Makes the annotator through its (String name) constructor. */
	public void addAnnotator(Class<? extends CrawlerAnnotator> type, String name) {
		try {
			annotators.add(type.getConstructor(String.class).newInstance(name));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Couldn't make annotator " + type.getName(), e);
		}
	}

	/** Keeps, in the order added, the annotators whose shouldRun is true. */
	public void makeSchedule() {
		schedule = new ArrayList<CrawlerAnnotator>();
		for (CrawlerAnnotator a : annotators) {
			if (a.shouldRun(graph)) schedule.add(a);
		}
	}

	public List<CrawlerAnnotator> getSchedule() {
		return schedule;
	}

	public void executeSchedule() {
		graph.melt();
		for (CrawlerAnnotator a : schedule) a.run(graph);
		graph.freeze();
	}
}
