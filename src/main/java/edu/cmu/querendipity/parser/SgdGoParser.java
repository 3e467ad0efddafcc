/*
 * Loads two tab-separated SGD Gene Ontology files into the graph, in order. The term file creates
 * a GO id node linked to its term and optional description. The slim mapping file links each gene
 * node to its SGDID, gene name, systematic name, feature types and GO id. Mapping edges reach the
 * term nodes only because both passes build GO node names the same way, as "<id>-sgdgo" passed
 * through textNode. unpackGoId removes "GO:" and leading zeros, so "GO:0005634" links to
 * "5634-sgdgo", which matches only a term-file id written as "5634". getField answers gene fields
 * by one-step walks.
 */
package edu.cmu.querendipity.parser;

import edu.cmu.minorthird.util.ProgressCounter;
import edu.cmu.querendipity.old.AbstractCrawlerAnnotator;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.util.Distribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parser for SGD Gene Ontology files.
 *
 */
public class SgdGoParser extends ParserProvider
{
   private static final Logger logger = Logger.getLogger(SgdGoParser.class);
   
   private static final String GO_TERMS_URL = "http://downloads.yeastgenome.org/literature_curation/go_terms.tab";
   private static final String GO_SLIM_MAPPING_URL = "http://downloads.yeastgenome.org/literature_curation/go_slim_mapping.tab";
   
   /**
    * Local copies under data/, relative to the working directory.
    */
   protected File go_terms;
   protected File go_mapping;

   /**
    * Columns of the GO term file.
    */
   protected static final int TERMS_GOID = 0;
   protected static final int TERMS_TERM = 1;
   protected static final int TERMS_ASPECT = 2;
   protected static final int TERMS_DEFN = 3;
   
   /**
    * Columns of the slim mapping file; a line needs all seven to be loaded.
    */
   protected static final int MAPPING_SYSTEMATIC = 0;
   protected static final int MAPPING_GENE = 1;
   protected static final int MAPPING_SGDID = 2;
   protected static final int MAPPING_ASPECT = 3;
   protected static final int MAPPING_TERM = 4;
   protected static final int MAPPING_GOID = 5;
   protected static final int MAPPING_FEATURE = 6;

   public SgdGoParser(GraphLoader gl)
   {
      loader = gl;
      go_terms = new File("data/go_terms.tab");
      go_mapping = new File("data/go_slim_mapping.tab");
   }
   
   /**
    * A download happens only when both files are absent. If just one exists, nothing is fetched
    * and opening the other fails.
    */
   protected void checkFetch()
   {
      File f = go_terms.getParentFile();
      if (!f.exists()) 
      {
         logger.info("Gene literature file not found. Re-run to fetch.");
         f.mkdir();
      }
      else if (!go_terms.exists() && !go_mapping.exists())
         fetch();
      
   }
   
   protected void fetch()
   {
      AbstractCrawlerAnnotator.wget(GO_TERMS_URL, go_terms);
      AbstractCrawlerAnnotator.wget(GO_SLIM_MAPPING_URL, go_mapping);
   }
   
   /**
    * Strips all whitespace from node names, so "nuclear envelope" becomes "TEXT$nuclearenvelope".
    * Terms differing only in spacing therefore share one name.
    */
   private String textNode(String nodename)
   {
      return "TEXT$"+nodename.replaceAll("\\s", "");
   }
   
   @Override
   public void update()
   {
      checkFetch();
      BufferedReader in;
      try
      {
         logger.info("Reading go_terms...");
         ProgressCounter progress = new ProgressCounter ("lines");
         
         in = new BufferedReader(new FileReader(go_terms));
         int nrecords = 0;
         String s;
         while ((s = in.readLine()) != null) 
         {
            if (!s.trim().equals(""))
            {
               progress.progress();
               String[] rec = s.split("\t");
               // The suffix keeps GO node names apart from other "TEXT$" nodes; the node text
               // stays the bare id.
               String goname = rec[TERMS_GOID]+"-sgdgo";
               
               loadsafe(node(textNode(goname), rec[TERMS_GOID]));
               
               // Assumes every non-blank line has at least two fields; a shorter one throws an
               // exception that the IOException handler does not catch.
               loadsafe(node(textNode(rec[TERMS_TERM]), rec[TERMS_TERM]));
               loadsafe(edge("hasGOSlimTerm", textNode(goname), textNode(rec[TERMS_TERM])));
               
               if (hasRecs(rec, TERMS_DEFN))
               {
                  // The description node is named from the GO node name plus "-desc".
                  String dname = textNode(goname+"-desc");
                  loadsafe(node(dname, rec[TERMS_DEFN]));
                  loadsafe(edge("hasDesc", textNode(goname), dname));
               }
            }
            nrecords++;
         }
         
         in.close();
         logger.info("Reading go_slim_mapping...");
         progress = new ProgressCounter ("lines");
         in = new BufferedReader(new FileReader(go_mapping));
         nrecords = 0;
         while ((s = in.readLine()) != null) 
         {
            if (!s.trim().equals(""))
            {
               progress.progress();
               String[] rec = s.split("\t");
               // split drops trailing empty fields, so a line with an empty feature column is
               // shorter than seven and is rejected here.
               if (rec.length >= 7)
               {
                  // Same gene name form as the literature parser, so both sets of edges land on
                  // one gene name.
                  String name = rec[MAPPING_SGDID]+"-sgdgene";
                  
                  loadsafe(node(textNode(rec[MAPPING_SGDID]), rec[MAPPING_SGDID]));
                  loadsafe(edge("hasSgdid", name, textNode(rec[MAPPING_SGDID])));
                  
                  if (hasRecs(rec, MAPPING_GENE))
                  {
                     loadsafe(node(textNode(rec[MAPPING_GENE]), rec[MAPPING_GENE]));
                     loadsafe(edge("hasName", name, textNode(rec[MAPPING_GENE])));
                  }
                  
                  loadsafe(node(textNode(rec[MAPPING_SYSTEMATIC]), rec[MAPPING_SYSTEMATIC]));
                  loadsafe(edge("hasSystematicName", name, textNode(rec[MAPPING_SYSTEMATIC])));
                  
                  if (hasRecs(rec, MAPPING_GOID))
                  {
                     String goname = unpackGoId(rec[MAPPING_GOID])+"-sgdgo";
                     // Only the edge is added here; the GO node itself comes from the term pass,
                     // which must run first.
                     loadsafe(edge("hasGO", name, textNode(goname)));
                  }
                  
                  // Feature types split on '|' without trimming or skipping empty pieces, unlike
                  // the literature topics.
                  for(String ftype : rec[MAPPING_FEATURE].split("\\|"))
                  {
                     loadsafe(node(textNode(ftype), ftype));
                     loadsafe(edge("hasFeatureType", name, textNode(ftype)));
                  }
               }
               else
               {
                  logger.error("Invalid line: \n"+s);
               }
            }
            nrecords++;
         }
         progress.finished();
         in.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Field keys answered by a single edge walk; genevisualizer.topic is served by the GO links.
    */
   private static HashMap<String, String> fieldPaths;
   static 
   {
      fieldPaths = new HashMap<String, String>();
      fieldPaths.put("genevisualizer.id", "hasSgdid");
      fieldPaths.put("genevisualizer.topic", "hasGO");
      
      fieldPaths.put("idvisualizer.type", "hasIdType");
   }
   
   @Override
   public Distribution getField(String key, GraphId node)
   {
      Graph graph = loader.getGraph();
      if (fieldPaths.containsKey(key))
      {
         return graph.walk1(node, fieldPaths.get(key));
      }
      else if (key.equals("genevisualizer.name"))
      {
         Distribution d = graph.walk1(node, "hasName");
         Distribution e = graph.walk1(node, "hasSystematicName");
         // Merges systematic names into the gene-name result, adding them with e's total weight.
         d.addAll(e.getTotalWeight(), e);
         return d;
      }
      else
         return null;
   }
   
   @Override
   public Distribution getNodes(String key){return null;}
   
   /**
    * Same rule as the literature parser: all indices must be in range and non-empty.
    */
   protected boolean hasRecs(String[] rec, int... indices)
   {
      for (int x : indices)
      {
         if (rec.length < (x+1)) return false;
         if (rec[x].equals(""))
            return false;
      }
      return true;
   }
   
   protected String unpackGoId(String mappingId)
   {
      return mappingId.replaceAll("GO:0*", "");
   }

   @Override
   public void update(List<File> files)
   {
   }
}
