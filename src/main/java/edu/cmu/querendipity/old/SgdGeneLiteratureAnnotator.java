package edu.cmu.querendipity.old;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.TextfileGraphLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SgdGeneLiteratureAnnotator extends AbstractCrawlerAnnotator {
	private static final String 
		GENE_LITERATURE_URL = "http://data.example/largeFileStorage/gene_literature.1-apr-2010.tab";
	/**
	 * Column indices into a tab-split line of new_entries.txt.
	 */
	private static final int // new style record columns
		PMID = 0,
		CITATION = 1,
		GENE_NAME = 2,
		FEATURE = 3,
		LITERATURE_TOPIC = 4,
		SGDID = 5;
	private static final String
		NODEFILE = "nodes.ghirl",
		EDGEFILE = "edges.ghirl",
		SGDFILE = "new_entries.txt";
	private static final Logger logger = Logger.getLogger(SgdGeneLiteratureAnnotator.class);

	private GraphLoader 
		nodeLoader,
		edgeLoader;
	
	private int nrecords = 0;
	
	private String tstamp;
	
	public SgdGeneLiteratureAnnotator(String name) {
		init(name);
		tstamp = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date());
	}
	
	/**
	 * True only if every listed index exists in rec and its field is non-empty. With no indices
	 * given, it returns true.
	 */
	private boolean hasTerm(String[] rec, int... terms) {
		for(int term : terms) {
			if(term>=rec.length) return false;
			if(rec[term].length()==0) return false;
		}
		return true;
	}

	@Override
	public void run(MutableGraph g) {
		File 
			nodefile = new File(datadir.getPath() + File.separatorChar + NODEFILE),
			edgefile = new File(datadir.getPath() + File.separatorChar + EDGEFILE);
		try {
			nodeLoader = new TextfileGraphLoader(g,nodefile);
			edgeLoader = new TextfileGraphLoader(g,edgefile);
		} catch (IOException e1) {
			logger.error("Couldn't create new ghirl file for "+name+"; will not load!",e1);
			return;
		}
		
		File newEntries = new File(datadir.getPath() + File.separatorChar + SGDFILE);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(newEntries));
			String 
				line,
				last_pmid = "";
			int no_pmid = 0;
			
			nrecords = 0;
			while( (line=reader.readLine())!=null) {
				if(!line.trim().equals("")) {
					// split drops trailing empty fields, so rows with missing trailing columns are
					// shorter. That is why every field access goes through hasTerm.
					String[] rec = line.split("\t");
					
					// Written to both files before the record's own lines. tstamp is fixed at
					// construction, and nrecords also counts blank lines, so r<n> is the 0-based
					// line number in new_entries.txt.
					String marker = String.format("# %s r%d",tstamp,nrecords);
					
					if(!hasTerm(rec, PMID))
						no_pmid++;
					
					nodeLoader.loadLine(marker);
					edgeLoader.loadLine(marker);
					
					// The returned id feeds the next row, so consecutive rows for the same paper
					// add only their gene data.
					last_pmid = newStyle(rec,last_pmid);
				}
				// blank lines are counted too
				nrecords++;
			}
			logger.info("Read "+nrecords+" lines from "+newEntries.getPath());
			if(no_pmid>0) logger.info(no_pmid+" records had no PMID");
			reader.close();
		} catch (IOException e) {
			logger.error("Problem with "+name,e);
			if(reader!=null)
				try {
					reader.close();
				} catch (IOException i) {
					logger.error("Problem with "+name,i);
				}
		}
	}

	/**
	 * Paper id precedence: the hash of the PMID, then the hash of the citation. If both are empty,
	 * paperid is "" and the row counts as a continuation of the previous paper. For example,
	 * "12345\tcit..." gives paperid sha1("12345") and logid "12345".
	 */
	private String newStyle(String[] rec, String lastPmid) {
		String paperid,logid;
		if(hasTerm(rec, PMID)) {
			paperid = sha1(rec[PMID]);
			logid = rec[PMID];
		} else if(hasTerm(rec, CITATION)) {
			paperid = sha1(rec[CITATION]);
			logid = String.format("(no pmid) %s",paperid);
		} else {
			paperid = "";
			logid = lastPmid;
		}
		
		StringBuilder sb = new StringBuilder(logid).append(":");
		
		// Compares only with the previous row, so a paper that reappears after other rows is
		// loaded again.
		if(!logid.equals(lastPmid)) {
			// an entirely new paper instance, so write its citation and literature topics
			logger.debug("Loading paper PMID "+logid);
			nodeLoader.loadLine(node(paperid));
			edgeLoader.loadLine(edge("isa", paperid, "paper"));
			
			// citation?
			if(hasTerm(rec, PMID)) {
				// link from citation to paper node, if the row has a citation
				if(hasTerm(rec, CITATION)) {
					nodeLoader.loadLine(node("TEXT$citation-"+rec[PMID],rec[CITATION]));
					edgeLoader.loadLine(edge("hasCitation", paperid, "TEXT$citation-"+rec[PMID]));
				}
				// note that a citation is associated with this id
				edgeLoader.loadLine(edge("hasId", paperid, rec[PMID]));
				// note that this id is a pmid
				if(edgeLoader.loadLine(edge("isa", rec[PMID], "pmid"))) {
					logger.debug("Wrote pmid");
				}
			} else {
				nodeLoader.loadLine(node("TEXT$citation-"+paperid,rec[CITATION]));
				edgeLoader.loadLine(edge("hasCitation", paperid, "TEXT$citation-"+paperid));
			}
			
			// any topics?
			if(hasTerm(rec, LITERATURE_TOPIC)) {
				sb.append(" littopics");
				// split takes a regex, so the pipe is escaped to split on a literal "|". Topic ids
				// are hashes of the topic text, so the same topic is shared across papers.
				for(String topic : rec[LITERATURE_TOPIC].split("\\|")) { // regex because, you know, | is a special character
					String topid = sha1(topic);
					// note the topic in topic-space
					nodeLoader.loadLine(node("TEXT$"+topid,topic));
					// note the topid as an instance of literature topic
					edgeLoader.loadLine(edge("isa", "TEXT$"+topid, "literatureTopic"));
					// finally, wire the paper up
					edgeLoader.loadLine(edge("hasLiteratureTopic", paperid, "TEXT$"+topid));
				}
			}
		} else logger.debug(logid+" already loaded");
		
		if(hasTerm(rec, SGDID)) {
			// note the sgdid is a gene
			edgeLoader.loadLine(edge("isa", rec[SGDID], "gene"));
			// and note it in gene space
			nodeLoader.loadLine(node("TEXT$"+rec[SGDID], rec[SGDID]));
			// and claim it's an sgdid
			edgeLoader.loadLine(edge("isa", "TEXT$"+rec[SGDID], "sgdid"));
			// and connect gene and sgdid buckets
			edgeLoader.loadLine(edge("hasId",rec[SGDID], "TEXT$"+rec[SGDID]));
			
			// An empty paperid means there is no paper node to link the gene to.
			if(paperid.length()>0)
				edgeLoader.loadLine(edge("hasGene", paperid, rec[SGDID]));
			
			if(hasTerm(rec, GENE_NAME)) {
				// note this gene name in gene space
				nodeLoader.loadLine(node("TEXT$"+rec[GENE_NAME], rec[GENE_NAME]));
				// and hook up the connection to the sgdid
				edgeLoader.loadLine(edge("hasSynonym", rec[SGDID], "TEXT$"+rec[GENE_NAME]));
			}
			if(hasTerm(rec, FEATURE)) {
				nodeLoader.loadLine(node("TEXT$"+rec[FEATURE], rec[FEATURE]));
				edgeLoader.loadLine(edge("hasSynonym", rec[SGDID], "TEXT$"+rec[FEATURE]));
			}
		}
		
		return logid;
	}

	// Loader for the older record layout; not called from run().
	private void oldStyle(String[] rec) {
		if(rec[PMID].length()==0) return;
		
		StringBuilder sb = new StringBuilder(rec[PMID]).append(":");
		
		// a paper
		nodeLoader.loadLine(node(rec[PMID]));
		edgeLoader.loadLine(edge("isa",rec[PMID],"paper"));
		// citation text
		nodeLoader.loadLine(node("TEXT$"+rec[PMID],rec[CITATION]));
		
		// if we have a gene name, use that as an instance
		if(hasTerm(rec, GENE_NAME)) {
			sb.append(" gene");
			// note that the gene is mentioned by the paper
			edgeLoader.loadLine(edge("geneIsMentionedInPaper",rec[PMID],rec[GENE_NAME]));
			// a gene
			edgeLoader.loadLine(edge("isa",rec[GENE_NAME],"gene"));
			if(hasTerm(rec, FEATURE)) {
				sb.append(" sysname");
				// the sysname (feature name) is the same thing as the gene name
				edgeLoader.loadLine(edge("hasSystematicName",rec[GENE_NAME],rec[FEATURE]));
				if(hasTerm(rec, SGDID)) {
					sb.append(" s-sgdid");
					// links gene node with id node
					edgeLoader.loadLine(edge("hasId",rec[FEATURE],rec[SGDID]));
				}
			}
			if(hasTerm(rec, SGDID)) {
				sb.append(" g-sgdid");
				// links gene node with id node
				edgeLoader.loadLine(edge("hasId",rec[GENE_NAME],rec[SGDID]));
			}
		} else if(hasTerm(rec, FEATURE)) {
			// or the systematic gene name: this is the same as the feature name above
			// (except one is a name and other is an id, but whatever)
			sb.append(" sysname");
			edgeLoader.loadLine(edge("geneIsMentionedInPaper",rec[PMID],rec[FEATURE]));
			edgeLoader.loadLine(edge("isa",rec[FEATURE],"gene"));
			if(hasTerm(rec, SGDID)) {
				sb.append(" s-sgdid");
				edgeLoader.loadLine(edge("hasId",rec[FEATURE],rec[SGDID]));
			}
		}
		// generalized SGDID instance
		if(hasTerm(rec, SGDID)) {
			edgeLoader.loadLine(edge("isa",rec[SGDID],"sgdid"));
		}
		
		// if the paper mentions literature topics, include them
		if(hasTerm(rec, LITERATURE_TOPIC)) {
			sb.append(" littopics");
			for(String topic : rec[LITERATURE_TOPIC].split("\\|")) { // regex because, you know, | is a special character
				String topid = sha1(topic);
				// note the topic
				nodeLoader.loadLine(node("TEXT$"+topid,topic));
				// note the topid as an instance of literature topic
				edgeLoader.loadLine(edge("isa", "TEXT$"+topid, "literatureTopic"));
				// finally, wire the paper up
				edgeLoader.loadLine(edge("hasLiteratureTopic", rec[PMID], "TEXT$"+topid));
			}
		}
		
		logger.info(sb.toString());
	}

	@Override
	public boolean shouldRun(MutableGraph g) {
		// latest.txt is downloaded only when absent. Later calls reuse the existing file.
		File latest = new File(datadir.getPath() + File.separatorChar + "latest.txt");
		if(!latest.exists()) {
			logger.info("No SGD literature file.  Fetching " + GENE_LITERATURE_URL);
			wget(GENE_LITERATURE_URL,latest);
		}
		
		File newEntries = new File(datadir.getPath() + File.separatorChar + SGDFILE);
		boolean shouldRun = false;
		try (BufferedReader reader = new BufferedReader(new FileReader(latest));
				// new_entries.txt is rewritten on every call, and run reads it.
				BufferedWriter writer = new BufferedWriter(new FileWriter(newEntries))) {
			
			String
				line,	// current input
				pmid;	// current pmid from in
			
			while( (line=reader.readLine())!=null) {
				if(line.trim().equals("")) continue;
				// parse pmid from line
				pmid = line.substring(0, line.indexOf('\t'));
				
				// only write lines whose pmid isn't in the graph yet to the new file
				if(!g.contains(GraphId.fromString(pmid))) {
					writer.write(line);
					writer.write("\n");
					shouldRun=true;
				}
			}
			reader.close();
			writer.close();
			return shouldRun;
		} catch (FileNotFoundException e) {
			logger.error("Problem with "+name,e);
		} catch (IOException e) {
			logger.error("Problem with "+name,e);
		}
		// Reached only after an I/O exception.
		logger.error("Couldn't check should-run status of "+name+" due to file I/O errors!");
		return false;		
	}
}
