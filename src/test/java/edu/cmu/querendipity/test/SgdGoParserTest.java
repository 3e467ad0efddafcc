package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.SgdGoParser;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Config;

import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class SgdGoParserTest extends GhirlTestSupport {

	MutableTextGraph g = null;
	@After public void tearDown() {
		if(g != null) 
			g.close();
	}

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
}
