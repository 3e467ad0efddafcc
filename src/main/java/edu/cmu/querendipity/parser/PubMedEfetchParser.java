/*
 * Parses PubMed efetch XML files from a data directory into a ghirl graph, then maps visualizer
 * fields onto paths that follow the XML element nesting. update() melts the graph and loads the
 * TEXT$PMID line before parsing each file. getField picks a branch by node type (PubmedArticle,
 * CommentsCorrections, Author) and then by field name. The author full-name field writes a new
 * text node into the graph. getNodes lists every PubmedArticle instance.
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
import java.util.List;

import org.apache.log4j.Logger;

public class PubMedEfetchParser extends ParserProvider {

  private static final Logger logger = Logger.getLogger(PubMedEfetchParser.class);

  /**
   * Each filter tests a node's isa edge against a type node named after an XML element.
   */
  protected static final NodeFilter isRoot     = new NodeFilter( "isa=$PubmedArticle"     );
  protected static final NodeFilter isComm     = new NodeFilter( "isa=$CommentsCorrections" );
  protected static final NodeFilter isRootId   = new NodeFilter( "isa=$ArticleId"		 );
  protected static final NodeFilter isCommId   = new NodeFilter( "isa=$PMID"		     );
  protected static final NodeFilter isAuthor   = new NodeFilter( "isa=$Author"	  	 );
  
	/**
	 * The suffix test is case-sensitive, so a file ending in ".XML" is skipped.
	 */
	public static final FileFilter isXML = new FileFilter() {
		@Override public boolean accept(File pathname) {
			return pathname.getName().endsWith(".xml");
		}
	};

  protected File dataDir;

  public PubMedEfetchParser(GraphLoader ell, File dir) {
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
    // This line is loaded before any file is parsed; idvisualizer.type returns TEXT$PMID for PMID
    // nodes.
    loader.loadLine( node( "TEXT$PMID PMID") );
    for(File usefile : files) {
      try {
        xmlghirl.parseFile( usefile );
      } catch ( IllegalStateException e ) {
        logger.error( "Problem while parsing file "+ usefile.getPath(), e );
        // Rethrowing stops the loop, so later files are not parsed, while data from earlier files
        // stays in the graph.
        throw e;
      }
    }
 }



@Override
  public Distribution getField(String field, GraphId node) {
    MutableGraph graph = loader.getGraph();
    
    if ( isRoot.accept(graph, node) ) {
      if ( field.equals("papervisualizer.id") ){
        // The path follows the element nesting PubmedData, ArticleIdList, ArticleId.
        return search( node, "hasPubmedData hasArticleIdList hasArticleId" );
      }
      else if ( field.equals("papervisualizer.topic") ) {
        return search( node, "hasMedlineCitation hasMeshHeadingList hasMeshHeading" );
      }
      else if ( field.equals("papervisualizer.cites") ) {
        // Cited works are CommentsCorrections nodes, whose ids come from the CommentsCorrections
        // branch below through hasPMID.
        return search( node, "hasMedlineCitation hasCommentsCorrectionsList hasCommentsCorrections" );
      }
      else if ( field.equals("papervisualizer.author") ) {
        return search( node, "hasMedlineCitation hasArticle hasAuthorList hasAuthor" );
      }
    }
    else if ( isComm.accept(graph, node) ) {
      if ( field.equals("papervisualizer.id") ) {
        return search( node, "hasPMID" );
      }
    }
    else if ( isAuthor.accept(graph, node) ) {
      if( field.equals("authorvisualizer.affiliation")) {
        // Walks up from the author to its AuthorList and that list's parent, then down to the
        // affiliation.
        return search( node, "hasAuthorInverse hasAuthorListInverse hasAffiliation" );
      }
      else if ( field.equals("authorvisualizer.firstname") ) {
        return search( node, "hasForeName" );
      }
      else if ( field.equals("authorvisualizer.fullname") ) {
        Distribution last = graph.walk1( node, "hasLastName" );
        Distribution first = graph.walk1( node, "hasForeName" );

        // Initials stand in for a missing forename; for example, the initials "JA" and the last
        // name "Smith" give "JA Smith", stored as TEXT$JASmith.
        if ( first.size() == 0 )
          first = graph.walk1( node, "hasInitials" );

        // Uses the first last name and forename or initials; an author lacking one is named by the
        // other, and one lacking both, such as a collective name, has no full name.
        String fullname = ( firstText( first ) + " " + firstText( last ) ).trim();
        if ( fullname.equals( "" ) ) return null;
        String nodename = "TEXT$" + fullname.replaceAll( " ", "" );
        // The graph is melted before the new text node is loaded, since it may be frozen.
        graph.melt();
        loadsafe( node( nodename, fullname ) );
        return graph.asQueryDistribution( nodename );
      }
      else if ( field.equals("authorvisualizer.surname") ) {
        return search( node, "hasLastName" );
      }
    }
    // Any node whose branch above did not return reaches this check.
    if( field.equals("idvisualizer.type") ) {
      if( isRootId.accept( graph, node ) )
        return graph.walk1( node, "hasIdType" );
      if( isCommId.accept( graph, node ) )
        return graph.asQueryDistribution( "TEXT$PMID" );
    }
    
    return null;
  }

  @Override
  public Distribution getNodes(String type) {
    if (type.equals("vt:paper")) {
      Graph graph = loader.getGraph();
      // If there is no PubmedArticle type node, next() throws. Every other type returns null.
      return graph.walk1( (GraphId) graph.asQueryDistribution("PubmedArticle").iterator().next(), "isaInverse" );
    } else return null;
  }
}
