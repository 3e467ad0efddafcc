package edu.cmu.querendipity.old.apps;

import edu.cmu.querendipity.old.AbstractCrawlerAnnotator;
import edu.cmu.querendipity.old.RSSAnnotator;

import ghirl.graph.Graph;
import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.TextGraph;
import ghirl.util.Distribution;

import java.io.IOException;
import java.util.Iterator;

/**
 * ConvertYeastGraph - open up the original yeast graph and copy its papers, authors and genes
 * into a new graph.
 *
 */
public class ConvertYeastGraph {
	/**
	 * Papers are read from source and written to dest only through dloader.
	 */
	Graph source;
	MutableGraph dest;
	GraphLoader dloader;

	public static void main(String[] args) throws IOException {
		// Both graph names are required; otherwise nothing is opened or written.
		if (args.length < 2) {
			System.err.println("USAGE: {graph} {newgraph}");
			return;
		}
		new ConvertYeastGraph(args[0], args[1]).go();
	}

	public ConvertYeastGraph(String graphname,String newgraphname) throws IOException {
		this.source = new TextGraph(graphname);
		this.dest = new MutableTextGraph( newgraphname, 'w');
		this.dloader = new GraphLoader(dest);
	}

	/**
	 * read from source graph each paper
	 * for each, create paper as a named entity + metadata
	 * attach each author X
	 *   -- add author as named entity
	 *   -- attach name to named entity (literal)
	 *   -- label named entity with X's keywords
	 *   attach each gene Y
	 *   -- create gene as named entity
	 *   -- attach to paper
	 *
	 */
	public void go() {
		// The papers are the isaInverse neighbours of the "paper" type node, which is copied into
		// dest first.
		GraphId spaper = source.getNodeId("", "paper");
		dloader.loadLine( RSSAnnotator.node(spaper.toString()) );
		Distribution spaper_isai = source.walk1(spaper, "isaInverse");

		Iterator it = spaper_isai.iterator();
		int authorCount = 0;
		int geneCount = 0;
		GraphId pmid = null;
		while( it.hasNext() ) {
			pmid = (GraphId) it.next();
			System.err.println("Adding paper " + pmid.toString());
			String did = addPaper(pmid);

			// These counts are per paper and are overwritten on each pass.
			authorCount = addAuthors( pmid, did );
			geneCount = addGenes( pmid, did );
			System.err.println("  " + authorCount + " authors, " + geneCount + " genes");
		}

		// Freeze once, after every paper has been copied.
		dest.freeze();
	}


	/**
	 * Returns all genes the paper mentions, including ones already in dest. A gene node gets its
	 * node and isa lines only once, but every paper adds its own mentions edge.
	 */
	public int addGenes(GraphId pmid, String did) {
		Distribution genes = source.walk1(pmid, "geneIsMentionedInPaperInverse");
		Iterator it = genes.iterator();
		int n = 0, i = 0;
		GraphId gene = null;
		while( it.hasNext() ) {
			gene = (GraphId) it.next();
			n++;
			// The check uses the source flavor and short name, but the node is created from the
			// short name alone.
			if (dest.getNodeId(gene.getFlavor(), gene.getShortName()) == null) {
				dloader.loadLine( RSSAnnotator.node(gene.getShortName()) );
				dloader.loadLine( RSSAnnotator.edge("isa", gene.getShortName(), "gene") );
				i++;
			}
			dloader.loadLine( RSSAnnotator.edge("mentions", did, gene.getShortName()) );

			// Aux genes are followed for every gene, including genes that already existed.
			addAuxGenes(gene);
		}
		if (i<n) System.err.println("(" + (n-i) + " old genes)");
		return n;
	}

	public void addAuxGenes( GraphId gene ) {
		Distribution auxGenes = source.walk1(gene, "keyGeneIsAssociatedWithAuxGene");

		Iterator it = auxGenes.iterator();
		GraphId auxGene = null;
		while(it.hasNext()) {
			auxGene = (GraphId) it.next();
			if (dest.getNodeId(auxGene.getFlavor(), auxGene.getShortName()) == null) {
				dloader.loadLine( RSSAnnotator.node(auxGene.getShortName()) );
				dloader.loadLine( RSSAnnotator.edge("isa", auxGene.getShortName(), "gene") );
			}
			dloader.loadLine( RSSAnnotator.edge("hasAuxilliaryGene", gene.getShortName(), auxGene.getShortName()) );
		}
	}

	/**
	 * Load the given paper's authors
	 * @param pmid id of the work
	 * @return # of authors found
	 */
	public int addAuthors(GraphId pmid,String did) {
		Distribution authors = source.walk1(pmid, "paperIsWrittenByAuthor");
		Iterator it = authors.iterator();
		int n = 0, i = 0;
		GraphId author = null;
		while (it.hasNext() ) {
			author = (GraphId) it.next();
			n++;
			// Only authors not yet in dest are written. Repeated authors are counted in n and only
			// linked to the paper.
			if (dest.getNodeId(author.getFlavor(), author.getShortName())==null) {
				i++;
				String authorname = null;
				Distribution keywords = source.walk1(author, "hasKeywords");
				// More than one keywords node ends the whole run as a failure.
				if (keywords.size()>1) {
					System.err.println("Unexpected multiple hasKeywords matches for author " + author.toString() + ": " + keywords.size());
					System.exit(1);
				}
				if (keywords.size()==0) {
					// Without keywords, the short name is split on underscores and rejoined with
					// spaces.
					authorname = AbstractCrawlerAnnotator.join( " ", author.getShortName().split( "_" ) );
				} else {
					authorname = source.getTextContent( (GraphId) keywords.iterator().next() );
				}
				String aid = author.toString();
				dloader.loadLine( RSSAnnotator.node(aid) );
				dloader.loadLine( RSSAnnotator.edge("isa", aid, "author") );
				// The author's name is stored as a text node with id "TEXT$" plus the author id.
				dloader.loadLine( RSSAnnotator.node("TEXT$"+aid, authorname));
				dloader.loadLine( RSSAnnotator.edge( "hasKeywords", aid, "TEXT$"+aid ));
			}
			dloader.loadLine( RSSAnnotator.edge("hasAuthor", did, author.toString()) );
		}
		if (i<n) System.err.println("(" + (n-i) + " old authors)");
		return n;
	}

	public String addPaper( GraphId pmid ) {
		// This value never survives. Either the citation hash or the short-name hash always
		// replaces it.
		String id = "no_biscuit";
		String citation = null;

		// More than one keywords node aborts the run as a failure; zero or null text falls back to
		// hashing the short name.
		Distribution keywords = source.walk1( pmid, "hasKeywords");
		if (keywords.size()>1) {
			System.err.println("Unexpected multiple hasKeywords matches: " + keywords.size());
			System.exit(1);
		}
		if (keywords.size()==1) {
			GraphId kw = (GraphId) keywords.iterator().next();
			citation = source.getTextContent(kw);
			// The id is the SHA-1 of the citation text, so papers with identical citations share
			// one node.
			if (citation != null) id = RSSAnnotator.sha1( citation );
		}
		if (keywords.size()==0 || citation == null) {
			System.err.println("WARNING: paper has no text");
			id = RSSAnnotator.sha1(pmid.getShortName());
		}

		dloader.loadLine(RSSAnnotator.node(id));
		dloader.loadLine(RSSAnnotator.edge("isa", id, "paper"));
		// Links the hashed id back to the original short name and types that name as a pmid.
		dloader.loadLine(RSSAnnotator.edge("hasId", id, pmid.getShortName()));
		dloader.loadLine(RSSAnnotator.edge("isa", pmid.getShortName(), "pmid"));

		if (citation!=null) {
			// The citation text is stored under "TEXT$<id>-citation".
			dloader.loadLine(RSSAnnotator.node("TEXT$"+id+"-citation", citation));
			dloader.loadLine(RSSAnnotator.edge("hasKeywords", id, "TEXT$"+id+"-citation"));
		}
		return id;
	}
}
