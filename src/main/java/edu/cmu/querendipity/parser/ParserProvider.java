package edu.cmu.querendipity.parser;

import edu.cmu.querendipity.GhirlMaker;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.PathSearcher;
import ghirl.util.Distribution;

import org.apache.log4j.Logger;

/** Superclass for Parsers that build graphs */
public abstract class ParserProvider extends GhirlMaker implements SchemaProvider, Parser {

  private final Logger logger = Logger.getLogger(getClass());

  /** The GraphLoader we will use to add data to the Graph. */
  protected GraphLoader loader;

  /**
   * Empty lines are skipped quietly. Lines the loader rejects are only logged, so one bad line
   * does not stop a load.
   */
  protected void loadsafe(String line) {
    if (line.equals("")) return; // so silently skip
    if (!loader.loadLine(line))
      logger.warn("Syntax error with \"" + line + "\"");
  }

	/** Finds all nodes reachable from <em>node</em> using the whitespace-delimited path specified 
	 * in <em>pathname</em> */
	protected Distribution search(GraphId node, String pathname) {
		// Uses the loader's graph at call time, so results include every line loaded so far.
		PathSearcher searcher = new PathSearcher( pathname );
		searcher.setGraph( loader.getGraph() );    
		return searcher.search( node );
	}

  /** The text of the first node in d, or "" when d is empty. */
  protected String firstText(Distribution d) {
    return d.size() > 0 ? loader.getGraph().getTextContent( (GraphId) d.iterator().next() ) : "";
  }

  @Override
  public abstract void update();

}
