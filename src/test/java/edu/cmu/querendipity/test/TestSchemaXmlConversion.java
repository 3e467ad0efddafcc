/*
 * Converts the PubMed XSD in tests/TestSchemaXmlConversion into a graph named pubmed, opened in
 * mode 'a' in that folder and fed through a TextfileGraphLoader tied to pubmed.ghirl. The adapter
 * is initialized, parses the file and is cleaned up, and only then is the graph frozen and closed.
 * No assertions are made.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.GenericXmlGhirlAdapter;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.TextfileGraphLoader;
import ghirl.util.Config;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class TestSchemaXmlConversion {

	@Test
	public void convertXsd() throws IOException {
		File testroot = new File("tests/TestSchemaXmlConversion");
		File pubmed = new File(testroot,"pubmed_100101.2.xsd");
		
		Config.setProperty("ghirl.dbDir", testroot.getPath());
		
		MutableTextGraph g = new MutableTextGraph("pubmed",'a');
		GraphLoader loader = new TextfileGraphLoader(g,new File(testroot,"pubmed.ghirl"));
		GenericXmlGhirlAdapter xmlghirl = new GenericXmlGhirlAdapter();
		xmlghirl.initialize("",loader,testroot);
		xmlghirl.parseFile(pubmed);
		xmlghirl.cleanup();
		g.freeze();
		g.close();
	}
}
