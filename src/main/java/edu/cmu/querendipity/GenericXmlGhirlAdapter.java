package edu.cmu.querendipity;

import ghirl.graph.GraphLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns any XML file into graph lines, all given to the loader:
 * <ul>
 * <li>the document's root element makes nothing;</li>
 * <li>an attribute a="v" counts as a child element a holding the text v;</li>
 * <li>an element with text and no child elements is the node TEXT$ + its text without
 * whitespace, so equal texts share one node;</li>
 * <li>any other element is a plain node whose id is the prefix and a hash of its tag, its
 * attributes and each child's tag and id, so equal subtrees are one node in any file;</li>
 * <li>each node gets an isa edge to its tag, and each child of a non-root element an edge has +
 * tag from its parent.</li>
 * </ul>
 */
public class GenericXmlGhirlAdapter extends GhirlMaker {
	private String prefix;
	private GraphLoader loader;

	/**
	 * @param prefix starts the id of every plain node; null means ""
	 * @param dir the folder of the files to be parsed
	 */
	public void initialize(String prefix, GraphLoader loader, File dir) {
		this.prefix = prefix == null ? "" : prefix;
		this.loader = loader;
	}

	public GraphLoader getLoader() {
		return loader;
	}

	/** Ends the work on the files given; parse no more with this adapter. */
	public void cleanup() {
		loader = null;
	}

	/**
	 * @throws IllegalStateException naming the file, when it cannot be read or parsed
	 */
	public void parseFile(File file) {
		try {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance(); // the JDK's own parser
			// efetch files name a DTD on a remote server
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, new Handler());
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new IllegalStateException("Couldn't parse " + file.getPath(), e);
		}
	}

	/** An element not yet closed. */
	private static class Element {
		String tag;
		StringBuilder text = new StringBuilder();
		List<String[]> attributes = new ArrayList<String[]>();
		/** The tag and id of each child element closed so far. */
		List<String[]> children = new ArrayList<String[]>();
	}

	private class Handler extends DefaultHandler {
		private final Deque<Element> open = new ArrayDeque<Element>();

		@Override
		public void startElement(String uri, String localName, String tag, Attributes atts) {
			Element e = new Element();
			e.tag = tag;
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getQName(i);
				if (!name.equals("xmlns") && !name.startsWith("xmlns:") && !atts.getValue(i).isEmpty())
					e.attributes.add(new String[] { name, atts.getValue(i) });
			}
			open.push(e);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			open.peek().text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String tag) {
			Element e = open.pop();
			if (open.isEmpty()) return; // the root makes nothing
			List<String[]> has = new ArrayList<String[]>();
			for (String[] a : e.attributes) {
				String value = textNode(a[1]);
				loader.loadLine(edge("isa", value, a[0]));
				has.add(new String[] { a[0], value });
			}
			has.addAll(e.children);
			String id;
			if (!e.children.isEmpty() || e.text.toString().isBlank()) {
				StringBuilder content = new StringBuilder(e.tag);
				for (String[] h : has) content.append(' ').append(h[0]).append(' ').append(h[1]);
				id = prefix + sha1(content.toString());
				loader.loadLine(node(id));
			} else {
				id = textNode(e.text.toString());
			}
			loader.loadLine(edge("isa", id, e.tag));
			for (String[] h : has) loader.loadLine(edge("has" + h[0], id, h[1]));
			if (open.size() > 1) open.peek().children.add(new String[] { e.tag, id });
		}

		/** Loads the text node and returns its id. */
		private String textNode(String text) {
			String id = "TEXT$" + text.replaceAll("\\s+", "");
			loader.loadLine(node(id, text.trim().replaceAll("\\s+", " ")));
			return id;
		}
	}
}
