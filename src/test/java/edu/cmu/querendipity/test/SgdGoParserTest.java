/*
 * Tests SgdGoParser in three ways: calling unpackGoId through a subclass that re-exposes it,
 * running a full update into a named graph under "data" and checking its GO, gene and term nodes,
 * and updating from two small files written under target. Each test that builds a graph stores it
 * in g, so tearDown can close it, while testPacking leaves g null.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.SgdGoParser;

import ghirl.graph.GraphId;
import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class SgdGoParserTest extends GhirlTestSupport {

	MutableTextGraph g = null;
	@After public void tearDown() {
		if(g != null) 
			g.close();
	}

	/**
	 * Overrides unpackGoId only to call super, so the test can call it directly on this class.
	 */
	public class TestableSgdGoParser extends SgdGoParser {
		public TestableSgdGoParser(GraphLoader ell) {
			super(ell);
		}
		@Override
		public String unpackGoId(String mappingGoId) {
			return super.unpackGoId(mappingGoId);
		}
	}

	@Test
	public void testPacking() {
		// A null loader is enough here, because this test only calls unpackGoId.
		SgdGoParserTest.TestableSgdGoParser p = new SgdGoParserTest.TestableSgdGoParser(null);
		
		// The "GO:" prefix and leading zeros are stripped, so "GO:000999" becomes "999".
		Assert.assertEquals("999",p.unpackGoId("GO:999"));
		Assert.assertEquals("999",p.unpackGoId("GO:000999"));
	}
	
	@Test
	public void testUpdate() throws IOException {
		Config.setProperty("ghirl.dbDir", "data");
		// A named graph opened with mode 'w' after ghirl.dbDir is set on the line above, so the
		// property is in place before the graph exists.
		g = new MutableTextGraph("SgdGoParserTest",'w');
		SgdGoParser p = new SgdGoParser(new GraphLoader(g));
		p.update();
		g.freeze();
		
		assertPresent(g,"Q0010");
		assertPresent(g,"S000007257");
		assertPresent(g,"cellular_component");
		assertPresent(g,"5575");
		// update stores GO ids in the same unpacked form: "5575" is present and "GO:0005575" is
		// absent.
		assertAbsent(g,"GO:0005575");
		assertPresent(g,"ORF");
		assertPresent(g,"Dubious");
		assertPresent(g,"extracellular");
	}

	@Test
	public void testTermWithSpaces() throws IOException {
		final File dir = new File("target/sgd-go");
		dir.mkdirs();
		// One term line of three tab-separated fields whose name contains a space; the mapping
		// file is written empty.
		Files.writeString(new File(dir, "go_terms.tab").toPath(), "6096\tglycolytic process\tP\n");
		Files.writeString(new File(dir, "go_slim_mapping.tab").toPath(), "");
		g = new MutableTextGraph();
		// The instance initializer replaces go_terms and go_mapping before update runs, so the
		// parser reads these two files.
		new SgdGoParser(new GraphLoader(g)) {
			{ go_terms = new File(dir, "go_terms.tab"); go_mapping = new File(dir, "go_slim_mapping.tab"); }
		}.update();
		// Term 6096 is reached as TEXT$6096-sgdgo, and its hasGOSlimTerm neighbor must carry the
		// whole name, space included.
		GraphId term = (GraphId) g.walk1(GraphId.fromString("TEXT$6096-sgdgo"), "hasGOSlimTerm").iterator().next();
		Assert.assertEquals("glycolytic process", g.getTextContent(term));
	}
}
