package edu.cmu.querendipity.old;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.NodeFilter;
import ghirl.graph.PathSearcher;
import ghirl.util.Distribution;
import ghirl.util.TreeDistribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Annotates the papers in the graph with the papers they cite,
 * as listed by PubMed.
 */
public class CitationGraphAnnotator extends AbstractCrawlerAnnotator
{
    private final static Logger logger = Logger.getLogger(CitationGraphAnnotator.class);

    /** PubMed URL listing the articles cited by a paper; the PMID is appended */
    private final String baseUrl = "http://www.ncbi.nlm.nih.gov/sites/entrez?Db=pubmed&Cmd=Link&LinkName=pubmed_pubmed_refs&LinkReadableName=Cited Articles&EntrezSystem2.PEntrez.Pubmed.Pubmed_ResultsPanel.Pubmed_DisplayBar.Presentation=uilist&EntrezSystem2.PEntrez.Pubmed.Pubmed_ResultsPanel.Pubmed_DisplayBar.Format=text&EntrezSystem2.PEntrez.Pubmed.Pubmed_ResultsPanel.Pubmed_DisplayBar.PageSize=200&ordinalpos=1&IdsFromResult=";
    /** efetch URL for metadata in XML format */
    private final String efetchUrl = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?tool=querendipity&email=crawler@mail.example;contact@mail.example" +
            "&db=pubmed&id=%s&retmode=xml";
    /** Entrez URL for metadata in XML format */
    private final String metadataUrl = "http://www.ncbi.nlm.nih.gov/sites/entrez?EntrezSystem2.PEntrez.DbConnector.Db=pubmed&EntrezSystem2.PEntrez.DbConnector.Term=%s[uid]&EntrezSystem2.PEntrez.Pubmed.Pubmed_ResultsPanel.Pubmed_DisplayBar.sPresentation=xml";
    private static final String citationFilename = "citations.xml";
    /**
     * Group 1 holds the digits; spaces after the colon are optional, and every match on a line is
     * kept.
     */
    private static final Pattern pmidpat = Pattern.compile("PubMed PMID:[ ]*(\\d+)");

    /**
     * run treats any value <= 0 as no limit; the default -1 fetches every ready paper.
     */
    private int maxfetch; // maximum number of papers to fetch at this visit
    /**
     * Default 1000 ms; the log shows 1000/dfetcht in integer division, e.g. 500 gives 2Hz; 0 shows
     * "no delay".
     */
    private long dfetcht; // delay between fetches, in ms
    /**
     * Set at construction, so even the first fetch waits out dfetcht measured from then.
     */
    private long last_fetchtime = System.currentTimeMillis();
    /* the papers not yet annotated, as found by shouldRun() */
    protected Distribution readyPapers;

    /**
     * The properties stored in the <name>.properties file should be
     * - dfetcht   // delay between fetches
     * - maxfetch  // maximum number of papers to fetch per run
     */
    public CitationGraphAnnotator(String name) {
        init(name);
        // A non-numeric property value throws NumberFormatException here.
        dfetcht = Long.parseLong(props.getProperty("dfetcht", "1000"));
        maxfetch = Integer.parseInt(props.getProperty("maxfetch", "-1"));
        logger.info(name+" configured to fetch "+(maxfetch<0?"all":maxfetch)+" papers at "+(dfetcht>0 ? (1000/dfetcht)+"Hz" : "no delay"));
    }

    /** check to see if any $paper nodes are unannotated
     * @see CrawlerAnnotator#shouldRun(MutableGraph) */
    @Override
    public boolean shouldRun(MutableGraph g) {
        // Side effect: sets readyPapers, which run() consumes, so shouldRun must be called first.
        // Returning false here leaves readyPapers as set by any earlier call.
        GraphId paperRoot = g.getNodeId("", "paper");
        if (paperRoot == null) { // no such $paper root node, so this annotator is inapplicable
            logger.warn("No $paper node! "+this.name+" can't run.");
            return false;
        }
        // find all papers
        Distribution p = new TreeDistribution(paperRoot);
        // isaInverse walks from the paper type node to every node with an isa edge to it.
        PathSearcher ps = new PathSearcher("isaInverse");
        ps.setGraph(g);
        Distribution allPapers = ps.search(p);
        logger.info("Found "+allPapers.size()+" papers.");
        // find papers with completedAnnotator = this one
        Distribution annotatedPapers = new NodeFilter(HASANNOTATOR_EDGE+"=$"+name).filter(g, allPapers);
        logger.info("Found "+(annotatedPapers.size())+" annotated papers.");

        //subtract the two sets of papers to find those that haven't been run on
        readyPapers = allPapers;
        // readyPapers is allPapers itself, so this removes each completed paper from it directly.
        Iterator it = annotatedPapers.iterator();
        while (it.hasNext()){
            readyPapers.remove(it.next());
        }
        // log the remaining papers
        StringBuilder sb = new StringBuilder();
        it = readyPapers.iterator();
        GraphId paperId = null;
        while(it.hasNext())
        {
            paperId = (GraphId)it.next();
            sb.append("\n"+paperId.toString());
        }
        logger.debug(readyPapers.size()+" papers remaining:"+sb.toString());
        // true if there's unannotated papers left
        if (readyPapers.size()>0) return true;
        else return false;
    }

    /** ask pubmed for citations from all papers
     * @see CrawlerAnnotator#run(MutableGraph) */
    @Override
    public void run(MutableGraph g) {
        // Nothing to crawl until shouldRun has set readyPapers.
        if (readyPapers==null) return;
        // iterate over papers { ask pubmed for their citations }
        logger.info("Crawling citation graph for "+(maxfetch>0 ? Math.min(readyPapers.size(),maxfetch) : readyPapers.size())+" papers...");
        Iterator it = readyPapers.iterator();
        GraphLoader loader = makeGraphLoader(g);
        int n = 0;
        GraphId id = null;
        while(it.hasNext()) {
            id = (GraphId)it.next();
            // Counted before the PMID check, so papers without a PMID use up maxfetch; e.g. with
            // maxfetch 2 and a first paper lacking one, only one paper is fetched.
            n++;
            if (maxfetch>0 && n>maxfetch) break;
            String pmid = getPmid(id,g);
            // Skipped papers get no completedAnnotator edge, so every later shouldRun reports them
            // again.
            if (pmid==null) {
                logger.warn("Unannotated paper has no PMID? Skipping "+id.getShortName());
                continue;
            }
            logger.info("Getting citations in paper "+pmid);
            File citations = fetchMetaFiles(pmid);
            // null when the file can't be read, as after a failed fetch; makeCitationLinks then
            // returns without marking the paper, so it is fetched again next run.
            List<String> citedPmids = parseForPmids(citations);
            if (citedPmids!=null) logger.info("Adding "+citedPmids.size()+" citations from paper "+pmid);
            makeCitationLinks(id,citedPmids,loader);
        }
    }

    /**
     * Overridable hook for the loader that run() writes through.
     */
    protected GraphLoader makeGraphLoader(MutableGraph g) {
        return new GraphLoader(g);
    }

    /**
     * Adds cites edges from citingPaper to each cited paper, creating
     * paper nodes for PMIDs not yet in the graph, and marks citingPaper as annotated.
     * @param citingPaper
     * @param citedPapers
     * @param loader
     */
    public void makeCitationLinks(GraphId citingPaper, List<String> citedPapers, GraphLoader loader) {
        if (citedPapers==null) {
            logger.warn("Received null list of cited papers -- this should really be a non-null empty list!");
            return;
        }
        MutableGraph g = loader.getGraph();
        int existed = 0;
        int added = 0;
        GraphId paperid;
        Distribution papercandidates;
        for (String pmid : citedPapers) {
            papercandidates = getNodeForPmid(pmid,g);
            // make the graph writable again after the lookup
            g.melt();
            if (papercandidates!=null && papercandidates.size()>1) {
                logger.warn("Only expected one paper with id "+pmid+"; got "+papercandidates.size());
            }	
            if (papercandidates==null || papercandidates.size()<1) {
                // new!
                logger.debug("Paper "+pmid+" is new");
                added++;
                // Named from the PMID alone, so one PMID always yields the same paper node name.
                paperid = GraphId.fromString(sha1(pmid));
                // These four lines make the new paper findable by getNodeForPmid, which follows
                // hasId back from the pmid node and keeps only nodes typed isa paper.
                loader.loadLine(node(paperid.getShortName()));
                loader.loadLine(edge(ISA_EDGE,paperid.getShortName(),"paper"));
                loader.loadLine(edge(HASID_EDGE,paperid.getShortName(),pmid));
                loader.loadLine(edge(ISA_EDGE,pmid,"pmid"));
            } else {
                logger.debug("Paper "+pmid+" is already in the graph");
                existed++;
                // With several candidates the first is used; the warning above is the only trace.
                paperid = (GraphId)papercandidates.iterator().next();
            }
            loader.loadLine(edge(CITES_EDGE,citingPaper.getShortName(),paperid.getShortName()));
            logger.debug("Cited paper "+pmid);
        } // end for each cited paper
        // Melts even when citedPapers is empty and the loop body never ran.
        g.melt();
        // then mark the citing paper as done
        loader.loadLine(edge(HASANNOTATOR_EDGE,citingPaper.getShortName(),name));
        logger.info("Added links to "+added+" new and "+existed+" pre-existing papers cited in "+getPmid(citingPaper,g));
    }

    /**
     * Reads the PMIDs listed in a PubMed citations file.
     * @return the PMIDs, or null if the file can't be read
     */
    public List<String> parseForPmids(File citations) {
        BufferedReader in = null;
        // An empty file yields an empty list; duplicate PMIDs are kept, in file order.
        List<String> pmids = new ArrayList<String>();
        try {
            in = new BufferedReader(new FileReader(citations));
            String line = in.readLine();
            Matcher m;
            while(line!=null){
                m = pmidpat.matcher(line);
                while (m.find()) {
                    pmids.add(m.group(1));
                }
                line = in.readLine();
            }
            in.close();
            return pmids;
        } catch (IOException e) {
            logger.error("Problem with file "+citations.getPath(), e);
            return null;
        } finally {
            if (in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("Problem closing file "+citations.getPath(),e);
                }
            }
        }
    }

    /**
     * Get the citations for pmid, put them in <datadir>/<pmid>/citations.xml
     * @param pmid the id
     * @return the file with the citations
     */
    public File fetchMetaFiles(String pmid) {
        // One directory per PMID under datadir; mkdir creates only this level, so datadir must
        // already exist.
        File todir = new File (datadir.getPath()+ "/" + pmid);
        if (!todir.exists()) todir.mkdir();
        File tofile = new File (todir.getPath()+"/"+citationFilename);
        // Any existing file is reused, so this PMID is not fetched again while the file stays; a
        // failed wget leaves none.
        if (tofile.exists()) {
            logger.warn("Metadata file for "+pmid+" in library; not fetching a new one.");
            return tofile;
        }
        logger.debug("Fetching metadata for "+pmid+"...");
        long curtime = System.currentTimeMillis();

        try {
            // wait out the rest of the delay since the last fetch
            if ((curtime-last_fetchtime)<dfetcht) Thread.sleep(dfetcht-curtime+last_fetchtime);
        } catch (InterruptedException e) {
            // The fetch then goes ahead without the full delay.
            logger.error("Interrupted while delaying for next fetch:",e);
        }
        // Stamped before the download, so the delay spaces the starts of requests, not the gaps
        // between them.
        last_fetchtime = System.currentTimeMillis();

        wget(baseUrl+pmid, tofile);

        return tofile;
    }

    /**
     * Returns the first hasId target typed isa pmid, or null if the paper has none.
     */
    public static String getPmid(GraphId paper, Graph g) {
        PathSearcher pmidsearcher = new PathSearcher(HASID_EDGE);
        pmidsearcher.setGraph(g);
        //create a node filter to only select the pmid nodes out of this
        NodeFilter pmidfilter = new NodeFilter("isa=$pmid");
        Distribution pmids = pmidfilter.filter(g, pmidsearcher.search(new TreeDistribution(paper)));
        if (pmids.size()>0) {			
            return ((GraphId)pmids.iterator().next()).getShortName();
        } else return null;
    }

    /**
     * Returns null, not an empty distribution, when no node is named pmid, so callers check both.
     */
    public static Distribution getNodeForPmid(String pmid, Graph g) {
        GraphId pmidid = g.getNodeId("", pmid);
        if (pmidid==null) return null; // bypass expensive lookups for new PMIDs
        // Walks hasId backwards from the PMID node, then keeps only paper nodes.
        PathSearcher unpmidsearcher = new PathSearcher(HASID_EDGE+"Inverse");
        unpmidsearcher.setGraph(g);
        return new NodeFilter("isa=$paper").filter(g, unpmidsearcher.search(new TreeDistribution(pmidid)));
    }
}
