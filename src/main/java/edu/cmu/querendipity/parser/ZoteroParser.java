/*
 * Loads the Zotero XML export files found in a directory into the graph through
 * GenericXmlGhirlAdapter. It then answers visualizer field requests by first testing which kind of
 * node it is given (article, book, document, journal, identified attachment or person) and then
 * following an edge-label path. The type tests run in a fixed order and the first match decides,
 * so a node matching several types is handled only by the earliest one. Full author names are
 * built on demand as new text nodes. getNodes lists papers as the isa instances of bib:Document.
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

public class ZoteroParser extends ParserProvider implements SchemaProvider
{
   private static final Logger logger = Logger.getLogger(ZoteroParser.class);
   /**
    * Node type tests on isa edges; isArticleAttachment instead requires any dc:identifier edge.
    */
   protected static final NodeFilter isBook = new NodeFilter("isa=$bib:Book");
   protected static final NodeFilter isDocument = new NodeFilter("isa=$bib:Document");
   protected static final NodeFilter isArticle = new NodeFilter("isa=$bib:Article");
   protected static final NodeFilter isAttachment = new NodeFilter("isa=$z:Attachment");
   protected static final NodeFilter isJournal = new NodeFilter("isa=$bib:Journal");
   protected static final NodeFilter isArticleAttachment = new NodeFilter("hasdc:identifier=*");
   protected static final NodeFilter isAuthor = new NodeFilter("isa=$foaf:Person");
   
   /**
    * Selects files by a case-sensitive ".xml" name suffix.
    */
   public static final FileFilter isXML = new FileFilter() 
   { 
      @Override
      public boolean accept(File f) { return f.getName().endsWith(".xml"); }
   };
   
   protected File dataDir;
   
   public ZoteroParser(GraphLoader gl, File dir)
   {
      dataDir = dir;
      this.loader = gl;
   }
   
   @Override
   public void update()
   {
      // Every matching file directly inside dataDir, in the order listFiles returns them.
      File[] farray = dataDir.listFiles(isXML);
      ArrayList<File> flist = new ArrayList<File>();
      Collections.addAll(flist, farray);
      update(flist);
   }
   
   @Override
   public void update(List<File> files)
   {
      logger.info("Reading "+files.size()+" efetch files...");
      // A new adapter is set up for each call, bound to the shared loader and dataDir.
      GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
      xmlghirl.initialize("", loader, dataDir);

      // The graph is melted before parsing so the adapter can add nodes to it.
      loader.getGraph().melt();
      
      for (File usefile : files)
      {
         try
         {
            xmlghirl.parseFile(usefile);
         }
         catch (IllegalStateException e)
         {
            logger.error("Problem while parsing file "+usefile.getPath(), e);
            // Rethrowing stops the loop: later files are not parsed, while earlier ones stay in
            // the graph.
            throw e;
         }
      }
   }
   
   
   @Override
   public Distribution getField(String field, GraphId node)
   {
      MutableGraph graph = loader.getGraph();
      if (isArticle.accept(graph, node))
      {
         if (field.equals("papervisualizer.author"))
         {
            // Follows the RDF sequence of the author list down to each person node.
            return search(node, "hasbib:authors hasrdf:Seq hasrdf:li hasfoaf:Person");
         }
         else if (field.equals("papervisualizer.title"))
         {
            return search(node, "hasdc:title");
         }
         else if (field.equals("papervisualizer.librarycatalog"))
         {
            return search(node, "hasz:libraryCatalog");
         }
      }
      else if (isBook.accept(graph, node))
      {
         // Books give no fields at all.
         return null;
      }
      else if (isDocument.accept(graph, node))
      {
         if (field.equals("papervisualizer.url"))
         {
            // Attachment URLs use the same identifier path as documents.
            return search(node, "hasdc:identifier hasdcterms:URI hasrdf:value");
         }
      }
      else if (isJournal.accept(graph, node))
      {
         if (field.equals("papervisualizer.title"))
         {
            return search(node, "hasdc:title");
         }
      }
      else if (isAttachment.accept(graph, node) && 
               isArticleAttachment.accept(graph, node))
      {
         if (field.equals("papervisualizer.url"))
         {
            return search(node, "hasdc:identifier hasdcterms:URI hasrdf:value");
         }
      }
      else if (isAuthor.accept(graph, node))
      {
         if (field.equals("authorvisualizer.firstname"))
         {
            return search(node, "hasfoaf:givenname");
         }
         else if (field.equals("authorvisualizer.fullname"))
         {
            Distribution last = graph.walk1(node, "hasfoaf:surname");
            Distribution first = graph.walk1(node, "hasfoaf:givenname");
            // Only the first given name and the first surname are used; a person lacking one is
            // named by the other, and one lacking both has no full name. Given "X" and surname "Y"
            // give node "TEXT$XY".
            String fullname = (firstText(first) + " " + firstText(last)).trim();
            if (fullname.equals("")) return null;
            String nodename = "TEXT$"+fullname.replaceAll(" ", "");
            // The full-name node is added at read time, so the graph is melted first.
            graph.melt();
            loadsafe(node(nodename, fullname));
            return graph.asQueryDistribution(nodename);
         }
         else if (field.equals("authorvisualizer.surname"))
         {
            return search(node, "hasfoaf:surname");
         }
      }
      // Reached for any unmatched field or node type.
      return null;
   }

   @Override
   public Distribution getNodes(String type)
   {
      if (type.equals("vt:paper"))
      {
         Graph graph = loader.getGraph();
         // Takes the first node matched by "bib:Document" and walks its inverse isa edges to reach
         // all documents.
         return graph.walk1((GraphId) graph.asQueryDistribution("bib:Document").iterator().next(), "isaInverse");
      }
      else
         return null;
   }
}
