/*
 * Reads a tab-separated gene literature file and turns each non-blank line into a paper node
 * linked to its PMID, citation, gene, gene names and topics. The file is downloaded when the data
 * directory exists but the file does not. After update has loaded the graph, getField answers
 * visualizer field requests, usually by walking one edge label from a node; for authors it parses
 * the citation text into new author nodes. getNodes finds papers and genes by walking back from
 * the "gene_literature.tab" node that every paper is linked to with inFile.
 */
package edu.cmu.querendipity.parser;

import edu.cmu.minorthird.util.ProgressCounter;
import edu.cmu.querendipity.old.AbstractCrawlerAnnotator;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.PathSearcher;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SgdGeneLiteratureParser extends ParserProvider
{
   private static final Logger logger = Logger.getLogger(SgdGeneLiteratureParser.class);
   
   /**
    * Remote source that fetch copies into sgd when the local copy is missing.
    */
   private static final String GENE_LITERATURE_URL =
      "http://files.example/largeFileStorage/gene_literature.1-apr-2010.tab";
   
   /**
    * Column indices into each tab-split line. A line can be shorter than a given column, so most
    * uses check the column with hasRecs first.
    */
   private static final int PMID = 0;
   private static final int CITATION = 1;
   private static final int GENE_NAME = 2;
   private static final int SYSTEMATIC = 3;
   private static final int LITERATURE_TOPIC = 4;
   private static final int SGDID = 5;
   
   /**
    * init sets this from the loader, so graph and loader.getGraph() are the same graph; getField
    * uses the field, while getNodes asks the loader.
    */
   public MutableGraph graph;
   protected File sgd;
   public SgdGeneLiteratureParser()
   {
      init(new GraphLoader(new MutableTextGraph()));
   }
   
   public SgdGeneLiteratureParser(GraphLoader gl)
   {
      init(gl);
   }

   protected void init(GraphLoader gl)
   {
      this.graph = gl.getGraph();
      loader = gl;
      // Fixed path, resolved against the working directory.
      sgd = new File("data/gene_literature.tab");
   }   
   
   /**
    * When the data directory is missing, this only creates it and does not fetch. The following
    * read then fails to open the file, so the data is downloaded on the next run.
    */
   protected void checkFetch()
   {
      File f = sgd.getParentFile();
      if (!f.exists()) 
      {
         logger.info("Gene literature file not found. Re-run to fetch.");
         f.mkdir();
      }
      else if (!sgd.exists()) fetch();
      
   }
      
   protected void fetch()
   {
      AbstractCrawlerAnnotator.wget(GENE_LITERATURE_URL, sgd);
   }
   
   @Override
   public void update(List<File> files) { }
   
   @Override
   public void update() 
   {
      checkFetch();
      logger.info("Reading gene_literature...");
      ProgressCounter progress = new ProgressCounter ("lines");
      
      // try-with-resources closes the reader. Any IOException, including a missing file, is
      // printed, and update returns with whatever was already loaded.
      try (BufferedReader in = new BufferedReader(new FileReader(sgd)))
      {
         // Counts every line read, blank ones included, so the logged number can exceed the
         // records loaded.
         int nrecords = 0;   
         String s;
         String lastPaper = "";
         
         // Shared type nodes; every PMID and SGDID text node points to one of them through
         // hasIdType.
         loadsafe(node("TEXT$PMID PMID"));
         loadsafe(node("TEXT$MAPPING_SGDID MAPPING_SGDID"));
         String pmidtype = "TEXT$PMID";
         String sgdidtype = "TEXT$MAPPING_SGDID";
         
         
         while ((s = in.readLine()) != null) 
         {
            if (!s.trim().equals(""))
            {
               progress.progress();
               // split drops trailing empty strings, so "123\tcit\t\t\t\t" gives a length-2 array;
               // hasRecs treats the missing columns as absent.
               String[] rec = s.split("\t");
                  
               String name = makeName(rec);
               loadsafe(node(name));
               // getNodes walks this edge backwards to list every paper.
               loadsafe(edge("inFile", name, "gene_literature.tab"));
                  
               if (hasRecs(rec, PMID))
               {
                  // The node name depends only on the PMID text, so lines sharing a PMID use the
                  // same name.
                  String pname = "TEXT$"+rec[PMID];
                  loadsafe(node(pname, rec[PMID]));
                  loadsafe(edge("hasPmid", name, pname));
                  loadsafe(edge("hasIdType", pname, pmidtype));
               }
               if (hasRecs(rec, CITATION))
               {
                  loadsafe(node("TEXT$"+name, rec[CITATION]));
                  loadsafe(edge("hasCitation", name, "TEXT$"+name));   
               }
               
               // The gene name and systematic name edges below start from groot, so the SGDID
               // block must run first. Without an SGDID there is no gene to name.
               String sname = "";
               String groot = "";
               if (hasRecs(rec, SGDID))
               {
                  // Gene node names use the same "<sgdid>-sgdgene" form as the GO mapping loader,
                  // so both parsers attach edges to the same gene name.
                  groot = rec[SGDID]+"-sgdgene";
                  sname ="TEXT$"+rec[SGDID];
                  loadsafe(node(sname, rec[SGDID]));
                  loadsafe(edge("hasSgdid", groot, sname));
                  loadsafe(edge("hasIdType", sname, sgdidtype));
                  loadsafe(edge("hasGene", name, groot));
               }
               
               if (hasRecs(rec, GENE_NAME) && hasRecs(rec, SGDID))
               {
                  String gname = "TEXT$"+rec[GENE_NAME];
                  loadsafe(node(gname, rec[GENE_NAME]));
                  loadsafe(edge("hasName", groot, gname));
               }
               
               if (hasRecs(rec, SYSTEMATIC) && hasRecs(rec, SGDID))
               {
                  String fname = "TEXT$"+rec[SYSTEMATIC];
                  loadsafe(node(fname, rec[SYSTEMATIC]));
                  loadsafe(edge("hasSystematicName", groot, fname));
               }
               
               if (hasRecs(rec, LITERATURE_TOPIC))
               {
                  // Topics are separated by '|', trimmed, and empty ones skipped. Spaces are
                  // removed only from the node name: "cell cycle" gives node "TEXT$cellcycle" with
                  // text "cell cycle".
                  for (String topic : rec[LITERATURE_TOPIC].split("\\|"))
                  {
                     topic = topic.trim();
                     if (!topic.equals(""))
                     {
                        String tname = "TEXT$"+topic.replaceAll(" ", "");
                        loadsafe(node(tname, topic));
                        loadsafe(edge("hasTopic", name, tname));
                     }
                  }
               }           
            }
            nrecords++;
         }
         progress.finished();
         logger.info("Read "+nrecords+" records from gene_literature.tab");
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Maps a visualizer field key to the single edge label that getField walks from the node.
    */
   private static HashMap<String, String> fieldPaths;
   static 
   {
      fieldPaths = new HashMap<String, String>();
      fieldPaths.put("papervisualizer.id", "hasPmid");
      fieldPaths.put("papervisualizer.gene", "hasGene");
      fieldPaths.put("papervisualizer.topic", "hasTopic");
      
      fieldPaths.put("genevisualizer.id", "hasSgdid");
      fieldPaths.put("genevisualizer.name", "hasName");
      
      fieldPaths.put("idvisualizer.type", "hasIdType");
   }
   
   @Override
   public Distribution getField(String field, GraphId node) 
   {
      if (fieldPaths.containsKey(field))
      {
         return graph.walk1(node, fieldPaths.get(field));
      }
      else if (field.equals("papervisualizer.author"))
      {
         // Only the first citation node is read. The author list is the text before its first "(";
         // without one, a warning is logged and the whole citation is split.
         Distribution d =  graph.walk1(node, "hasCitation");
         if (d.size() > 0)
         {
            GraphId citnode = (GraphId) d.iterator().next();
            String citText = graph.getTextContent(citnode);
            
            if (citText.indexOf("(") < 0)
               logger.warn("Bad citation: \""+citText);
            else
               citText = citText.substring(0, citText.indexOf("("));
            String[] parts = splitAuthors(citText);
            
            Distribution result = new TreeDistribution();
            // Author nodes are created here, at read time, so the graph is melted before loadsafe
            // adds them.
            graph.melt();
            ArrayList<String> nodenames = new ArrayList<String>();
            for (String auth : parts)
            {
               // "Smith J" becomes node "TEXT$Smith_J-sgdgl" with text "Smith J"; the lowercase
               // suffix differs from the "-sgdGL" paper names.
               String nodename = auth.replaceAll(" ", "_") + "-sgdgl";
               loadsafe(node("TEXT$"+nodename, auth));
               nodenames.add(nodename);
            }
            
            for(String nodename : nodenames)
            {
               // Each author gets weight 1.0 and is looked up again by node name, keeping the
               // first match.
               result.add(1.0, graph.asQueryDistribution("TEXT$"+nodename).iterator().next());
            }
            return result;
         }
         else
         {
            // Also reached when the node has no citation edge, so callers must handle null.
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   @Override
   public Distribution getNodes(String type)
   {
      if (type.equals("vt:paper"))
      {
         Graph graph = loader.getGraph();
         // Papers are the nodes whose inFile edge points at the file node, found through the
         // inverse edge.
         return graph.walk1((GraphId) graph.asQueryDistribution("gene_literature.tab").iterator().next(), "inFileInverse");
      }
      else if (type.equals("vt:gene"))
      {
         Graph graph = loader.getGraph();
         // Genes are two steps away: from the file node back to papers, then forward along
         // hasGene.
         return new PathSearcher("inFileInverse hasGene",  graph)
            .search(graph.asQueryDistribution("gene_literature.tab"));
      }
      else
         return null;
   }   
      
   /**
    * The paper name is "<pmid>-sgdGL". With a blank PMID the citation is used instead, minus its
    * first letter, all vowels and whitespace: "Smith J" gives "mthJ-sgdGL". In that case rec must
    * have a citation column.
    */
   protected String makeName(String[] rec)
   {
      String name = rec[PMID]+"-sgdGL";
      if (rec[PMID].trim().equals(""))
         name = (rec[CITATION]+"-sgdGL").replaceAll("^[A-Za-z]", "").replaceAll("[aeiouAEIOU\\s]", "");
      return name;
   }
   
   /**
    * True only when every index is inside rec and holds a non-empty string; with no indices it
    * returns true.
    */
   protected boolean hasRecs(String[] rec, int... indices)
   {
      for (int x : indices)
      {
         if (x < rec.length)
         {
            if (rec[x].equals(""))
               return false;
         }
         else 
            return false;
      }
      return true;
   }
   
   /**
    * Removes "et al." first, then splits on commas and the word "and" with their surrounding
    * spaces. "Smith J, Doe A and Roe B" gives three names.
    */
   protected String[] splitAuthors(String allAuthors)
   {
      // The dot in the pattern matches any character. "Smith J, et al." trims to "Smith J,", and
      // split then drops the trailing empty piece, leaving one name.
      String tmp = allAuthors.replaceAll("et al.", "").trim();
      return tmp.split("\\s*(,|\\band\\b)\\s*");
   }
}
