/*
 * Answers visualizer field lookups on a graph whose papers, authors and genes are joined by edges
 * such as paperIsWrittenByAuthor and geneIsMentionedInPaperInverse. Most keys map to one path
 * search from the given node. The title field is cut from the paper's keywords text and written
 * into the graph as it is requested. The constructor loads the TEXT$PMID node that
 * idvisualizer.type returns for ids not of the sgdid type.
 */
package edu.cmu.querendipity.parser;

import edu.cmu.querendipity.GhirlMaker;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

/**
 * OldstyleSchemaProvider
 *   expects sgd graph, but merged author/keywords together
 *   TODO: assumes we're in read-only mode -- won't work with updates.
 */
public class OldstyleSchemaProvider extends GhirlMaker implements SchemaProvider {
  private static final String PMID_TYPE = "TEXT$PMID";
  private static final NodeFilter isSGDID	= new NodeFilter( "isa=$sgdid"	);
  private MutableGraph graph;
  private GraphLoader loader;

  public OldstyleSchemaProvider(GraphLoader ell) {
    loader = ell;
    graph = ell.getGraph();
    // Loading this at construction means the PMID type node exists before any idvisualizer.type
    // lookup returns it.
    ell.loadLine( "node TEXT$PMID PMID" );
  }


  @Override
  public Distribution getField(String key, GraphId node) {
    if (key.equals("papervisualizer.author")) {
      return search(node, "paperIsWrittenByAuthor");
    } else if (key.equals("papervisualizer.gene")) {
      return search( node, "geneIsMentionedInPaperInverse" );
    } else if (key.equals("papervisualizer.id")) {
      // A paper is its own id, so the result holds only the node itself.
      return new TreeDistribution(node);
    } else if (key.equals("papervisualizer.title")) {
      // the title is the first quoted part of the keywords text; add it to the graph on the fly.
      GraphId keywords = (GraphId) search(node, "hasKeywords").iterator().next();
      // Splitting on double quotes puts the first quoted span in parts[1]; for example, 'Smith J.
      // "Yeast genes." 2001' gives "Yeast genes.". If the paper has no hasKeywords node, next()
      // throws.
      String[] parts = graph.getTextContent( keywords ).split( "\"" );
      // Text with no quote splits into one part, so no title node is made and the method returns
      // null.
      if (parts.length>1) {
        graph.melt();
        // The id is built from the paper's short name, so repeat calls load the same title node
        // and edge again.
        String id = "TEXT$"+node.getShortName()+"-title";
        loader.loadLine( node(id, parts[1]) );
        loader.loadLine( edge( "hasTitle", node.toString(), id ));
        return new TreeDistribution( GraphId.fromString( id ) );
      }

    } else if (key.equals("authorvisualizer.fullname")) {
      return search( node, "hasKeywords" );
    } else if (key.equals("genevisualizer.id")) {
      return search( node, "hasId" );
    } else if (key.equals("genevisualizer.name")) {
      // Walking out to the id and back again finds every gene node that shares that id.
      return search( node, "hasId hasIdInverse" );
    } else if ( key.equals( "genevisualizer.topic" ) ) {
      return search( node, "hasId hasGoTerm" );
    } else if( key.equals( "idvisualizer.type" ) ) {
     // Nodes of the sgdid type are typed by the $sgdid node, and every other node by the PMID type
     // node.
     if( isSGDID.accept( graph, node ) ) return new TreeDistribution( GraphId.fromString("$sgdid") );
     else return new TreeDistribution( GraphId.fromString( PMID_TYPE ) );
   }
    return null;
  }

  @Override
  public Distribution getNodes(String key) {
    if (key.equals("vt:paper")) return graph.walk1( (GraphId) graph.asQueryDistribution("paper").iterator().next(), "isaInverse");
    else return null;
  }

	/**
	 * Runs the whitespace-separated edge path from the node over this provider's graph.
	 */
	protected Distribution search( GraphId node, String path ) {
		PathSearcher searcher = new PathSearcher( path );
		searcher.setGraph( graph );
		return searcher.search( node );
	}
}
