package edu.cmu.querendipity.old;

import com.bluecast.xml.Piccolo;

import edu.cmu.minorthird.util.ProgressCounter;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Streams the XML file with SAX and turns each element into GHIRL node and edge lines. These go to
 * a .ghirl file next to the input and, when a graph is given, are also loaded into it. A subtree
 * whose text summary was already seen is linked to the earlier node instead of being written
 * again.
 */
public class FlyBaseReportingReferences extends AbstractCrawlerAnnotator implements ContentHandler {
	private static final Logger logger = Logger.getLogger(FlyBaseReportingReferences.class);
	private static final String DEFAULT_NAME = "flybase-reporting-references";
	/**
	 * Default of 10 can be overridden by the MAX_PUBS property or limitPubs; parsing stops once
	 * this many publications have closed.
	 */
	private int maxPubs = 10;
	private String fileToParse;
	/**
	 * pubCount counts closed publications in this run; line is a line counter advanced only by
	 * text passed to characters().
	 */
	private int pubCount, line;
	private List<NodeCache> nodeStack;
	/**
	 * Stack of summary strings, newest at index 0, with a null at the bottom marking it empty.
	 */
	private List<String> duplicateDetection;
	/**
	 * Maps sha1 of a summary to the id of the first element that produced it.
	 */
	private Map<String,String> nodeRegistry;
	/**
	 * Number of open elements: the root opens at 0, publications at 1, their children at 2.
	 */
	private int height;
	private String pad;
	private FileWriter writer;
	private FileWriter dupes;
	private GraphLoader loader = null;
	private ProgressCounter progress;
	
	private class Entry {
		public String key, value;
		public Entry(String key, String value) {
			this.key = key; this.value = value;
		}
	}
	
	/**
	 * <p>
	 * Smart cache storing node attributes and positions in height, so that we can output GHIRL
	 * only at the end of a publication, and can remove duplicates without wrecking the integrity
	 * of the file we're writing to.
	 * </p>
	 * <p>
	 * <strong>XXX this class depends on an awful lot of <code>
	 * private</code> members.</strong>
	 * </p>
	 */
	private class NodeCache {
		public String tag, id, text = null;
		public int children = 0;
		public List<Entry> att;
		public StringBuilder ghirlnodes = new StringBuilder();
		public StringBuilder ghirledges = new StringBuilder();
		public int ghirlsize = 0;
		public NodeCache(String tag, String id, Attributes atts) {
			this.tag = tag;
			// Keeps the first seven characters; a shorter hash throws
			// StringIndexOutOfBoundsException.
			this.id = id.substring(0,7);
			int len = atts.getLength();
			att = new ArrayList<Entry>(len);
			for(int i = 0; i < len; i++){
				// Empty attribute values are dropped, so they yield no edge and no part of the
				// summary.
				if (!"".equals(atts.getValue(i))) {
					att.add(new Entry(atts.getQName(i), atts.getValue(i)));
				}
			}
		}
		/**
		 * Summary used for duplicate detection: tag, key/value pairs in document order, then text.
		 */
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(tag);
			for (Entry e : att) {
				b.append(" ");
				b.append(e.key);
				b.append(" ");
				b.append(e.value);
			}
			if (this.text != null) {
				b.append(" ");
				b.append(this.text);
			}
			return b.toString();
		}
		public void addGhirlNode(String g) {
			g = g.trim();
			if ("".equals(g)) { return; }
			ghirlnodes.append(g).append("\n");
			// Counts trimmed characters without newlines; only reported in diagnostics.
			ghirlsize += g.length();
		}
		public void addGhirlEdge(String g) {
			g = g.trim();
			if ("".equals(g)) { return; }		
			ghirledges.append(g).append("\n");
			ghirlsize += g.length();
		}
		/**
		 * Writes all buffered nodes before the edges, then empties both buffers.
		 */
		public void purge() {
			ghirlLine(this.ghirlnodes.toString());
			ghirlnodes.setLength(0);
			ghirlLine(this.ghirledges.toString());
			ghirledges.setLength(0);
			ghirlsize = 0;
		}
	}
	
	public FlyBaseReportingReferences(String name) {
		super();
		this.init(name);
		setFile(props.getProperty("raw-data"));
		maxPubs = Integer.parseInt(props.getProperty("MAX_PUBS", String.valueOf(maxPubs)));
	}
	public void limitPubs(int max) {
		maxPubs = max;
	}
	public void setFile(String filename) {
		// Gives datadir/filename.xml; run() swaps the last four characters for ".ghirl".
		fileToParse = new StringBuilder(datadir.getPath()).append(File.separator).append(filename).append(".xml").toString(); 
	}
	public void run(MutableGraph g) {
		// A timestamp pad makes ids differ on every run; pass a fixed pad to reproduce the same
		// ids.
		run(g,new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS").format(new Date()));
	}
	public void run(MutableGraph g, String usePad) {
		logger.debug("Setting up infrastructure...");
		this.nodeStack = new LinkedList<NodeCache>();
		this.duplicateDetection = new LinkedList<String>();
		this.duplicateDetection.add(0,null);
		this.nodeRegistry = new HashMap<String, String>();
		this.pad = usePad;
		this.pubCount = 0;
		this.line = 2;
		this.height = 0;
		this.progress = new ProgressCounter("elements closed");
		if (g != null) {
			loader = new GraphLoader(g);
		}
		// Assumes fileToParse ends in ".xml".
		String ghirlfilename = new StringBuilder(fileToParse.substring(0,fileToParse.length()-4)).append(".ghirl").toString();
		try {
			this.writer = new FileWriter(ghirlfilename);
		} catch (IOException e) {
			logger.error(e);
			// Without an output file nothing is parsed.
			return;
		}
		ghirlLine(node(this.pad) + "\n");
		XMLReader xmlReader = new Piccolo();
		xmlReader.setContentHandler(this);
		try {
			logger.debug("Parsing...");
			// After maxPubs publications endElement throws SAXException; it is only logged, so
			// the writer below still gets closed.
			xmlReader.parse(fileToParse);
		} catch (IOException e) {
			logger.error(e);
		} catch (SAXException e) {
			logger.error(e);
		} catch (OutOfMemoryError e) {
			logger.error("Ran out at line " + line + " with " + nodeRegistry.size()
					+ " registered nodes and " + nodeStack.get(1).ghirledges.length() + " bytes ", e);
			throw new RuntimeException(e);
		} finally {
			try {
				writer.close();			
				if (diag != null) {
					diag.close();
					diag = null;
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}
	@Override
	public boolean shouldRun(MutableGraph g) {
		return true;
	}

	private void ghirlLine(String s) {
		try {
			this.writer.write(s);
			if (this.loader != null){
				BufferedReader br = new BufferedReader(new StringReader(s));
				String t;
				while ((t = br.readLine()) != null) {
					if ("".equals(t.trim())) { continue; }					
					this.loader.loadLine(t);
					// The line has already been loaded when this warning is logged.
					if (!(t.startsWith("node") || t.startsWith("edge"))) {
						logger.warn("Possible GHIRL syntax error: " + t);
					}
				}
			}
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	/**
	 * <p>
	 * Find whether we have a writtenID for the supplied summary. If we do, we can discard the node
	 * information, meaning that we don't have to actually write it out. If we don't, the summary is
	 * registered under this node's ID.
	 * </p>
	 * @param summary References an empty string or a full node description.
	 * @return The writtenId - either the ID this node had when registered or the name of the cache node.
	 */
	private String register(String summary, NodeCache cache) {
		// Equal summaries map to the first id even when the tags differ.
		String key = sha1(summary);
		if (!nodeRegistry.containsKey(key)) {
			logger.info("DD[" + line + "] Registered " + cache.id + "\n" + summary);
			nodeRegistry.put(key, cache.id);
			return cache.id;
		}
		boolean curtext = cache.id.startsWith("TEXT");
		boolean lastext = nodeRegistry.get(key).startsWith("TEXT");
		// Simulate XNOR
		if(!curtext && !lastext || curtext && lastext) {
			logger.info("DD[" + line + "] Found duplicate " + cache.tag + " number " + cache.id+ " (matches " + nodeRegistry.get(key) + ")");
		} else {
			logger.warn("DD[" + line + "] found duplicate with unlike type " + cache.tag + " " + cache.id + " matches " + nodeRegistry.get(key) + "\n" + summary);
			logger.debug("duplicate stack info: \n" + duplicateDetection);
		}
		return nodeRegistry.get(key);
	}
	
	/**
	 * Returns the entire duplicate detection stack, and empties it.
	 * @return A dump of the entire <code>duplicateDetection</code> list, in a newline-delimited form.
	 */
	private String getDuplicateStack() {
		return getDuplicateStack(-1);
	}
	
	/**
	 * <strong>Assumes that it correctly corresponds to the top of the GHIRL node stack. There's no way to
	 * properly check that!</strong>
	 * @param depth How deep to go down the stack. 
	 * @return the requested number of duplicate stack entries, or the entire thing if <code>-1</code>
	 */
	private String getDuplicateStack(int depth) {
		if (duplicateDetection.get(0) == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		String s;
		int count = 0;
		// Removes entries including the sentinel. With depth -1, count never hits 0, so it drains
		// to the sentinel. With depth 2 it takes up to 3 entries: two child summaries plus the
		// element's own entry.
		while ((s = duplicateDetection.remove(0)) != null) {
			b.append("\n");
			b.append(s);
			if (++count == depth + 1) { break; }
		}
		// Restore the null marker if it was consumed
		if (duplicateDetection.size() == 0) { duplicateDetection.add(0, null); }
		// Drops the leading newline.
		return b.substring(1);
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		nodeStack.add(0,
				new NodeCache(
						name,
						sha1(new StringBuilder(name).append(line).append(height).append(pad).toString()),
						atts));
		// Only elements below the top two levels take part in duplicate detection
		if (height > 1) {
			// we have to corresp. with duplicateDetection tags
			duplicateDetection.add(0,nodeStack.get(0).toString());
		}
		logger.info("Pushed " + name);
		height++;
	}
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if(!nodeStack.get(0).tag.equals(name)) {
			throw new IllegalStateException("Tried to remove " + name + " when stack.0 is " + nodeStack.get(0).tag);
		}
		progress.progress();
		if (height > 1) {
			NodeCache cache = nodeStack.get(0);
			// For a publication (height 2) parent is the cache itself.
			NodeCache parent = height > 2 ? nodeStack.get(1) : cache;
			String correctId = cache.id;
			// Nodes with children (and publications) are summarized from the duplicate stack; a
			// publication is never taken as a duplicate
			if (cache.children > 0 || height == 3){
				logger.debug("DD[" + line + "] DuplicateDetection says this should be pubs: " + parent.tag);
				String summ = getDuplicateStack(cache.children);
				correctId = height > 2 ? register(summ, cache) : cache.id;
				// Deeper elements push their summary back as their single entry for the parent. A
				// publication's direct child instead flushes the publication's buffered lines, so
				// they don't pile up until the publication ends.
				if (height != 3){
					duplicateDetection.add(0, summ);
				} else {
					parent.purge();
				}
				this.printDiagnostics();
			} else {
				// A leaf keeps its own entry on the stack for the parent to collect.
				if (duplicateDetection.get(0) != null) {
					correctId = register(duplicateDetection.get(0), cache);
				}
			}
			
			/* Add something about us to our parent node -- if it's duplicated, we still
			 * have to do it, but we don't have to add ourselves! */
			if (correctId.equals(cache.id)) {
				if(cache.text != null) {
					parent.addGhirlNode(node(cache.id, cache.text));
				} else {
					parent.addGhirlNode(node(cache.id));
				}
				parent.addGhirlEdge(edge("isa", cache.id, name));			
				if(height > 2) {
					parent.addGhirlEdge(edge("has" + cache.tag, parent.id, cache.id));
					parent.children++;
				}
				// Attributes
				logger.info(cache.att.size() + " attributes");
				for (Entry e : cache.att) {
					// Spaces become %20 so the value stays a single space-separated token.
					parent.addGhirlEdge(edge("has" + e.key, cache.id, e.value.replaceAll(" ", "%20")));
				}
				// Identity comparison, true only for a publication; copying its buffers into
				// itself would double them.
				if(cache.equals(parent)) {
				} else {
					parent.addGhirlNode(cache.ghirlnodes.toString());
					parent.addGhirlEdge(cache.ghirledges.toString());
				}
			} else {
				// For a duplicate, this element's buffered lines are dropped and only the link to
				// the existing node is kept.
				cache.id = correctId;
				if (height > 2) {
					parent.addGhirlEdge(edge("has" + cache.tag, parent.id, cache.id));
					parent.children++;
				}
			}
			// Closing a publication writes whatever its children left buffered.
			if (cache.equals(parent)) {
				logger.info("Cache equals parent, so this should be a publication we're finished with: " + cache.tag);
				cache.purge();
			}
		}
		nodeStack.remove(0);
		logger.info("Popped " + name);
		height--;
		if (height == 1) {
			// A new pubID 
			pubCount++;
			// A limit below 1 still lets the first publication through.
			if (pubCount >= maxPubs) {
				throw new SAXException("Truncating file...");
			}
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String s = String.valueOf(ch,start,length);
		// Each \n or \r adds one; the padding keeps split from dropping trailing empty pieces.
		// Example: "a\nb" adds 1, "\r\n" adds 2.
		line += (" " + s + " ").split("[\n\r]").length - 1;
		s = s.replaceAll("[\n\r]+", " ").trim();
		if ("".equals(s)) {return;}
		logger.debug("String length: " + s.length());
		NodeCache cache = nodeStack.get(0);
		// The first text chunk prefixes TEXT$, which register() checks; later chunks for the same
		// element are joined with a space.
		if (cache.text == null) {
			cache.id = new StringBuilder("TEXT$").append(cache.id).toString();
			cache.text = s;
		} else {
			cache.text = new StringBuilder(cache.text).append(" ").append(s).toString();
		}
		// Throws when only the sentinel is left, such as non-blank text directly in the root or a
		// publication.
		if (duplicateDetection.get(0) == null){
			throw new IllegalStateException("DD[" + line + "] had no tag to add text to! " + cache.tag + " " + cache.id);
		}
		// Append text to the last thing we read
		duplicateDetection.add(0,new StringBuilder(duplicateDetection.remove(0)).append(" ").append(s).toString());
	}
	Writer diag = null;
	public void printDiagnostics() {
		try {
			if (diag == null) {
				// Opened lazily in the working directory; run() closes it and resets it to null.
				diag = new BufferedWriter(new FileWriter("querendipity-diagnostics.txt"));
				diag.write("# Height / XML line No. / Tag / Node stack depth / duplicates stack depth / registered nodes / top node size / parent node size \n");			
			}
			diag.write(new StringBuilder()
					.append(height).append(" / ")
					.append(line).append(" / ")
					.append(nodeStack.get(0).tag).append(" / ")
					.append(nodeStack.size()).append(" / ")
					.append(duplicateDetection.size()).append(" / ")
					.append(nodeRegistry.size()).append(" / ")
					.append(nodeStack.get(0).ghirlsize).append(" / ")
					.append(nodeStack.get(1).ghirlsize).append("\n")
					.toString()
				);
		} catch (IOException e) {
			logger.error("While writing diagnostic information, ", e);
			throw new RuntimeException(e);
		}
	}
	
	public static void main(String[] args) {
		String name = DEFAULT_NAME;
		String pad = null;
		if (args.length > 0) {
			// An existing path is taken as the name; anything else is taken as the pad.
			if (new File(args[0]).exists()) {
				name = args[0];
				if (args.length > 1) {
					pad = args[1];
				}
			} else {
				pad = args[0];
			}
		}
		FlyBaseReportingReferences f = new FlyBaseReportingReferences(name);
		if (pad == null) {
			f.run(null);
		} else {
			f.run(null,pad);
		}
	}
	
	// Boring SAX handling stuff that I don't need to add to
	
	public void endDocument() throws SAXException{}
	public void endPrefixMapping(String prefix) throws SAXException{}
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{}
	public void processingInstruction(String target, String data) throws SAXException{}
	public void setDocumentLocator(Locator locator){}
	public void skippedEntity(String name) throws SAXException{}
	public void startDocument() throws SAXException{}
	public void startPrefixMapping(String prefix, String uri) throws SAXException{}
}
