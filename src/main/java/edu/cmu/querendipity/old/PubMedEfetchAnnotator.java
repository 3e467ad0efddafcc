/*
 * Finds the PubMed ids queued for a named annotator node and downloads each paper's efetch XML
 * into a per-pmid folder under the data directory. It converts that XML to graph nodes with
 * GenericXmlGhirlAdapter, then writes paper, pmid, journal, title, author, citation and MeSH topic
 * edges into the main graph through a text file loader. shouldRun must be called before run,
 * because only shouldRun fills readyPmids, the set that run iterates. The xmlmode property decides
 * whether the adapter writes into the main graph or a scratch graph, and extractStandardEdges
 * adapts by comparing the two.
 */
package edu.cmu.querendipity.old;

import edu.cmu.querendipity.GenericXmlGhirlAdapter;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.graph.TextfileGraphLoader;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class PubMedEfetchAnnotator
extends AbstractCrawlerAnnotator {

	public static final String MAXFETCH_PROPERTY="maxfetch";
	private final static Logger logger = Logger.getLogger(PubMedEfetchAnnotator.class);
	private static final String XML_MODE = "xmlmode";
	private static final String XML_MODE_TINY = "tiny";
	private static final String XML_MODE_ALL = "all";
	private static final String HASAUTHOR_EDGE = "hasAuthor";
	/**
	 * Set by shouldRun on each call and read by run, which does not rebuild it.
	 */
	protected Distribution readyPmids;
	/**
	 * Format string with one %s for the pmid; run fills it with the pmid and also logs it with
	 * $PMID in that slot.
	 */
	protected String url;
	/** The default efetch address; PubMedEfetchExtender fetches from it too. */
	public static final String EFETCH_URL = 
			"http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?"+
			"tool=querendipity&"+
			"email=contact@mail.example&"+
			"db=pubmed&"+
			"id=%s&"+
			"retmode=xml";
	
	public PubMedEfetchAnnotator(String name) {
		super();
		init(name);
		url = EFETCH_URL;
	}
	
	@Override
	public boolean shouldRun(MutableGraph g) {
		// Without a node named after this annotator there is nothing to search from, so the
		// annotator declines to run.
		GraphId annotatorRoot = g.getNodeId("",name);
		if (annotatorRoot==null) {
			logger.warn("No annotator node! "+name+" can't run.");
			return false;
		}	
		// Both searches below start at the annotator node and walk needsAnnotatorInverse:
		// hand-entered papers go through hasId and are kept only if they are pmid nodes, and
		// uploaded XML records go through hasPMID.
		readyPmids = new TreeDistribution();
		// find all pmids being annotated by hand
		PathSearcher ps = new PathSearcher("needsAnnotatorInverse hasId");
		ps.setGraph(g);
		NodeFilter filter = new NodeFilter("isa=$pmid");
		Distribution handcoded = ps.search(new TreeDistribution(annotatorRoot));
		handcoded = filter.filter(g, handcoded);
		// find all pmids being annotated by xml upload
		ps = new PathSearcher("needsAnnotatorInverse hasPMID");
		ps.setGraph(g);
		Distribution xmlcoded = ps.search(new TreeDistribution(annotatorRoot));
		// combine both sets
		readyPmids.addAll(handcoded.getTotalWeight(), handcoded);
		readyPmids.addAll(xmlcoded.getTotalWeight(), xmlcoded);
		// This size is also the default cap on how many pmids run will fetch.
		logger.info("Found "+readyPmids.size()+" papers ready for annotation by "+name);
		if (readyPmids.size()>0) return true;
		return false;
	}
	
	@Override
	public void run(MutableGraph g) {
		// setup ghirl loader
		File ghirlOutput = new File(datadir,"output.ghirl");
		GraphLoader loader;
		try {
			// The loader is built over g and output.ghirl in the data directory; if it can't be
			// created, run ends before any fetch.
			loader = new TextfileGraphLoader(g,ghirlOutput);
		} catch(IOException e) {
			logger.error("Couldn't create output GHIRL file for "+name+":",e);
			return;
		}
		Iterator it = readyPmids.iterator();
		// Defaults to the number of ready pmids, so without the property every one is fetched;
		// with 10 ready and maxfetch=3, only the first 3 in iteration order are handled. A
		// non-numeric value makes parseInt throw.
		int maxfetch = Integer.parseInt(getProperties().getProperty(MAXFETCH_PROPERTY, String.valueOf(readyPmids.size())));
		GenericXmlGhirlAdapter xml2ghirl = new GenericXmlGhirlAdapter();
		String xmlmode = getProperties().getProperty(XML_MODE,XML_MODE_TINY);
		// "all" sends the adapter's whole conversion into the main loader, so extractStandardEdges
		// sees a shared graph and only links the paper to its PubmedArticle. Any other value,
		// including the default "tiny", parses into a scratch MutableTextGraph, and only the
		// selected nodes and edges are copied across.
		if (xmlmode.equals(XML_MODE_ALL)) {
			// default output directly to main graph
			xml2ghirl.initialize("", loader, datadir);
		} else {
			// pipe all output to temp target
			xml2ghirl.initialize("",new GraphLoader(new MutableTextGraph()),datadir);
		}
		logger.info("Fetching EFetch files for "+maxfetch+" of "+readyPmids.size()+" new papers ready for annotation by "+name);
		logger.info("Using URL <"+String.format(url, "$PMID")+">");
		for (int i=0; it.hasNext() && i<maxfetch; i++) {
			GraphId pmid_id = (GraphId)it.next();
			// The pmid text names both the folder and the file and is placed into the efetch URL.
			String pmid = g.getTextContent(pmid_id);
			// wget the efetch xml file
			File pmid_dir = new File(datadir,pmid);
			if (!pmid_dir.exists())
				pmid_dir.mkdir();
			File efetch_xml = new File(pmid_dir,pmid+"_efetch.xml");
			// An existing file is reused, so a rerun parses the cached XML instead of downloading
			// again.
			if (efetch_xml.exists()) {
				logger.debug("Already have efetch file for "+pmid+"; skipping wget");
			} else {
				logger.debug("Fetching efetch file for "+pmid);
				wget(String.format(url,pmid), efetch_xml);
			}
			// process into ghirl
			xml2ghirl.parseFile(efetch_xml);
			xml2ghirl.getLoader().getGraph().melt();
			// add some standard edges
			extractStandardEdges(pmid,loader,xml2ghirl.getLoader().getGraph());
			xml2ghirl.getLoader().getGraph().melt();
		}
		// deal with wrapup
		xml2ghirl.cleanup();
		// The adapter is cleaned up first; g is frozen once after all pmids are processed.
		g.freeze();
	}

	public void extractStandardEdges(String pmid, GraphLoader loader, Graph source) {
		// True only in "all" mode, where the adapter and the main loader share one graph; it
		// decides below whether journal, title and neighbourhood data must be copied.
		boolean sharedGraph = source.equals(loader.getGraph());
		// match pmid to PubmedArticle 
		Distribution d = source.asQueryDistribution("TEXT$"+pmid);
		// From the pmid text node, hasPMIDInverse reaches the element that holds the PMID, and
		// hasMedlineCitationInverse climbs to its PubmedArticle. Zero or several matches leave
		// this pmid with no edges at all.
		PathSearcher ps = new PathSearcher("hasPMIDInverse hasMedlineCitationInverse");
		ps.setGraph(source);
		Distribution pmarticleDist = ps.search(d);
		if (pmarticleDist.size() != 1) {
			logger.warn("Expected unique match for PubmedArticle PMID "+
					pmid+"; found "+pmarticleDist.size()+". Skipping...");
			return;
		}
		GraphId pmarticle = (GraphId)pmarticleDist.iterator().next();
		// Uses the same sha1 call as the cited papers below, so a paper cited here and one fetched
		// by that pmid resolve to the same id.
		String paperid = sha1(pmid);
		// add paper and pmid nodes
		loader.loadLine(node(paperid));
		loader.loadLine(edge("isa",paperid,"paper"));
		loader.loadLine(edge("hasId",paperid,pmid));
		loader.loadLine(edge("isa",pmid,"pmid"));
		// add pubmedarticle node
		if (sharedGraph) {
			// In shared mode the PubmedArticle and its subtree are already in the main graph, so
			// one edge links the paper to it.
			loader.loadLine(edge("hasPubmedArticle",paperid,pmarticle.toString()));
		} else {
			// match to citation: article->journal
			ps = new PathSearcher("hasMedlineCitation hasArticle");
			ps.setGraph(source);
			Distribution articleDist = ps.search(pmarticleDist);
			if (articleDist.size()>0) {
				// Only the first Article reached is used.
				GraphId article_id = (GraphId)articleDist.iterator().next();
				// find journal title
				GraphId journal_id = getUnique(source,article_id,"hasJournal");
				if (journal_id != null) {
					// copy edges
					String journalid = journal_id.getShortName();
					// The journal keeps its source short name as its id. Its title and ISO
					// abbreviation become new text nodes named after that id, so two papers in one
					// journal reuse the same ids.
					loader.loadLine(edge("hasJournal",paperid,journalid));
					loader.loadLine(edge("isa",journalid,"journal"));
					// copy title text nodes
					GraphId journaltitle = getUnique(source,journal_id,"hasTitle");
					if (journaltitle != null) {
						loader.loadLine(node("TEXT$"+journalid+"-title",
								source.getTextContent(journaltitle)));
						loader.loadLine(edge("hasTitle",journalid,"TEXT$"+journalid+"-title"));
					}
					// copy title isoabbrev text node
					GraphId journalAbbrev = getUnique(source,journal_id,"hasISOAbbreviation");
					if (journalAbbrev != null) {
						loader.loadLine(node("TEXT$"+journalid+"-isoabbrev",
								source.getTextContent(journalAbbrev)));
						loader.loadLine(edge("isa","TEXT$"+journalid+"-isoabbrev","ISOAbbreviation"));
						loader.loadLine(edge("hasISOAbbreviation",journalid,"TEXT$"+journalid+"-isoabbrev"));
					}
				}
				//  copy article title text node
				GraphId title_id = getUnique(source,article_id,"hasArticleTitle");
				if (title_id != null) {
					loader.loadLine(node("TEXT$"+paperid+"-title",source.getTextContent(title_id)));
					loader.loadLine(edge("isa","TEXT$"+paperid+"-title","title"));
					loader.loadLine(edge("hasTitle",paperid,"TEXT$"+paperid+"-title"));
				}
			}
		}
		// copy authors
		ps = new PathSearcher("hasMedlineCitation hasArticle hasAuthorList hasAuthor");
		ps.setGraph(source);
		Distribution authorDist = ps.search(pmarticleDist);
		for (Iterator it=authorDist.iterator(); it.hasNext(); ) {
			GraphId author_id = (GraphId)it.next();
			// Authors keep their source short names as ids; in scratch mode their outgoing edges
			// and text values are copied as well.
			String authorid = author_id.getShortName();
			loader.loadLine(edge(HASAUTHOR_EDGE,paperid,authorid));
			loader.loadLine(edge("isa",authorid,"author"));
			// copy neighborhood
			if (!sharedGraph) copyEdges(loader, source, author_id, authorid);
		}
		logger.info("Added "+authorDist.size()+" authors");
		// copy citations
		ps = new PathSearcher("hasMedlineCitation hasCommentsCorrectionsList hasCommentsCorrections");
		ps.setGraph(source);
		// Only CommentsCorrections entries whose hasRefType is the text Cites count. Entries
		// without a PMID are skipped, and each cited paper gets paper and pmid nodes here without
		// being fetched.
		NodeFilter filter = new NodeFilter("hasRefType=TEXT$Cites");
			Distribution citedDist = ps.search(pmarticleDist);
			citedDist = filter.filter(source,citedDist);
			for (Iterator cit=citedDist.iterator(); cit.hasNext(); ) {
				GraphId cited_id = (GraphId)cit.next();
				GraphId cpmidid = getUnique(source,cited_id,"hasPMID");
				if (cpmidid == null) continue;
				String cpmid = source.getTextContent(cpmidid);
				String cpaperid = sha1(cpmid);
				// add cites edge
				loader.loadLine(edge("cites",paperid,cpaperid));
				loader.loadLine(edge("isa",cpaperid,"paper"));
				loader.loadLine(edge("hasId",cpaperid,cpmid));
				loader.loadLine(edge("isa",cpmid,"pmid"));			
			}
		logger.info("Added "+citedDist.size()+" references");
		// copy meshterms
		ps = new PathSearcher("hasMedlineCitation hasMeshHeadingList hasMeshHeading");
		ps.setGraph(source);
		Distribution meshDist = ps.search(pmarticleDist);
		for (Iterator it=meshDist.iterator(); it.hasNext(); ) {
			GraphId mesh_id = (GraphId)it.next();
			String meshid = mesh_id.getShortName();
			loader.loadLine(edge("hasTopic",paperid,meshid));
			// copy neighborhood
			if (!sharedGraph) copyEdges(loader, source, mesh_id, meshid);
		}
		logger.info("Added "+meshDist.size()+" MeSH topics");
	}
	
	/**
	 * Walks one label from src. It returns null when there is no target; when there are several,
	 * it logs a warning and returns the first in the distribution's iteration order.
	 */
	public GraphId getUnique(Graph g, GraphId src, String label) {
		Distribution d = g.walk1(src, label);
		int size = d.size(); 
		if (size==0) return null;
		if (size>1) {
			logger.warn("Expected unique result for "+src.toString()+" -> "+label+"; found "+size);
		}
		return (GraphId)d.iterator().next();
	}
	
	/**
	 * Copies each forward edge of node under idstring, skipping labels that end in Inverse. A TEXT
	 * destination is loaded first as a node with its text, so the copied edge reaches a node
	 * carrying that text; other destinations are referenced by id only.
	 */
	public void copyEdges(GraphLoader loader, Graph source, GraphId node, String idstring) {
		for (String edge : (Set<String>)source.getEdgeLabels(node)) {
			if (edge.endsWith("Inverse")) continue;
			Iterator destIt = source.walk1(node, edge).iterator();
			while (destIt.hasNext()) {
				GraphId dest = (GraphId)destIt.next();
				if (dest.getFlavor().equals("TEXT")) {
					loader.loadLine(node(dest.toString(),source.getTextContent(dest)));
				}
				loader.loadLine(edge(edge,idstring,dest.toString()));
			}
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The new address must keep one %s where run puts the pmid.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
