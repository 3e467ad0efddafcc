/*
 * Parses XML files from a data directory into a ghirl graph through GenericXmlGhirlAdapter, then
 * answers visualizer field lookups on that graph. update() gathers the directory's .xml files and
 * passes them to update(List), which melts the graph before parsing each file in turn. getField
 * first tests the node's type with the static filters (publication, author) and then matches the
 * field name. For the url and full-name fields it melts the graph and writes a new text node
 * before returning it. getNodes lists every instance of the publication type.
 */
package edu.cmu.querendipity.parser;

import edu.cmu.querendipity.GenericXmlGhirlAdapter;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.NodeFilter;
import ghirl.util.Distribution;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FBrfParser extends ParserProvider {

  private static final Logger logger = Logger.getLogger(FBrfParser.class);

  /**
   * Each filter tests a node's isa edge against a type node; getField uses them to pick a branch.
   */
  protected static final NodeFilter isRoot     = new NodeFilter( "isa=$publication"   );
  protected static final NodeFilter isAuthor   = new NodeFilter( "isa=$author"        );
  protected static final NodeFilter isGene     = new NodeFilter( "isa=$feature"       );
  protected static final NodeFilter isRootId   = new NodeFilter( "isa=$id"            );
  protected static final NodeFilter isDbXRefId = new NodeFilter( "isa=$dbxref"        );
  
	/**
	 * The suffix test is case-sensitive, so a file ending in ".XML" is skipped.
	 */
	public static final FileFilter isXML = new FileFilter() {
		@Override public boolean accept(File pathname) {
			return pathname.getName().endsWith(".xml");
		}
	};

  protected File dataDir;

  public FBrfParser(GraphLoader ell, File dir) {
    dataDir = dir;
    loader = ell;
  }

  @Override
  public void update() {
    // If dataDir is not a readable directory, listFiles returns null and Collections.addAll throws
    // a NullPointerException.
    File[] farray = dataDir.listFiles( isXML );
    ArrayList<File> flist = new ArrayList<File>();
    Collections.addAll(flist, farray);
    update(flist);
  }
  
  @Override
  public void update(List<File> files)
  {
    logger.info("Reading " + files.size() + " efetch files...");

    GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
    xmlghirl.initialize("", loader, dataDir);
    loader.getGraph().melt();  // GraphLoader usually freezes graph, sigh
    for(File usefile : files) {
      try {
        xmlghirl.parseFile( usefile );
      } catch ( IllegalStateException e ) {
        logger.error( "Problem while parsing file "+ usefile.getPath(), e );
        // Rethrowing stops the loop, so later files are not parsed, while data from files already
        // parsed stays in the graph.
        throw e;
      }
    }
 }



@Override
  public Distribution getField(String field, GraphId node) {
    MutableGraph graph = loader.getGraph();
    
    // A node that is neither a publication nor an author, or a field that no branch handles, falls
    // through to the idvisualizer.type check below.
    if ( isRoot.accept(graph, node) ) {
      if( field.equals("papervisualizer.id") ){
        Distribution id     = search( node, "hasid" );
        Distribution dbxrefs = search( node, "hasdbxref" );
        // Id nodes are merged in at the mean dbxref weight, or 1 without dbxrefs; for example, a
        // total of 3.0 over 3 dbxrefs gives 1.0 each.
        dbxrefs.addAll(dbxrefs.size() > 0 ? dbxrefs.getTotalWeight()/dbxrefs.size() : 1, id);
        // The result holds the dbxref nodes with the id nodes added at the computed weight.
        return dbxrefs;
      }
      else if ( field.equals("papervisualizer.title") ) {
        return search( node, "hastitle" );
      }
      else if ( field.equals("papervisualizer.author") ) {
        return search( node, "hasauthor" );
      }
      else if( field.equals("papervisualizer.url") ) {
        NodeFilter isURL = new NodeFilter("hasname=TEXT$pubmed_fulltext_url");
        Distribution properties = search( node, "hasproperty" );
        // Only the first property whose name node is pubmed_fulltext_url is used; if none matches,
        // the method returns null.
        for( Iterator propItr = properties.iterator(); propItr.hasNext(); ) {
          GraphId currentNode = (GraphId) propItr.next();
          if( isURL.accept( graph, currentNode ) ) {
            Distribution values = graph.walk1( currentNode, "hasvalue" );
            // Only the first hasvalue node is read, and an empty walk makes next() throw
            // NoSuchElementException.
            String url = graph.getTextContent( (GraphId)values.iterator().next() );
            String nodename = "TEXT$" + url.replaceAll( " ", "" );
            // The graph may be frozen after loading, so it is melted before the new node is added.
            graph.melt();
            loadsafe( node( nodename, url ) );
            return graph.asQueryDistribution( nodename );
          }
        }              
      }
      else if ( field.equals("papervisualizer.gene") ) {
        return search( node, "hasfeature" );
      }
    }
    else if ( isAuthor.accept(graph, node) ) {
      if ( field.equals("authorvisualizer.firstname") ) {
        return search( node, "hasgivenname" );
      }
      else if ( field.equals("authorvisualizer.surname") ) {
        return search( node, "hassurname" );
      }
      else if ( field.equals("authorvisualizer.fullname") ) {
        Distribution last = graph.walk1( node, "hassurname" );
        Distribution first = graph.walk1( node, "hasgivenname" );

        // Uses the first given name and the first surname; an author lacking one is named by the
        // other, and one lacking both has no full name.
        String fullname = ( firstText( first ) + " " + firstText( last ) ).trim();
        if ( fullname.equals( "" ) ) return null;
        // For example, the given name "Jane" and the surname "Doe" give "Jane Doe", stored as the
        // node TEXT$JaneDoe.
        String nodename = "TEXT$" + fullname.replaceAll( " ", "" );
        graph.melt();
        loadsafe( node( nodename, fullname ) );
        return graph.asQueryDistribution( nodename );
      }
    }
    // Any node whose branch above did not return reaches this check.
    if( field.equals("idvisualizer.type") ) {
      if( isRootId.accept( graph, node ) )
        return graph.walk1( node, "hasacode" );
      if( isDbXRefId.accept( graph, node ) )
        return graph.walk1( node, "hasname" );
    }
    
    return null;
  }

  @Override
  public Distribution getNodes(String type) {
    if (type.equals("vt:paper")) {
      Graph graph = loader.getGraph();
      // Finds the "publication" type node and walks back to its instances; if that node is
      // missing, next() throws. Every other type returns null.
      return graph.walk1( (GraphId) graph.asQueryDistribution("publication").iterator().next(), "isaInverse" );
    } else return null;
  }
}
