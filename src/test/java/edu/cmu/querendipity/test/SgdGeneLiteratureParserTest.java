/*
 * Tests SgdGeneLiteratureParser, both its splitting of author strings and the graph it builds from
 * a gene_literature.tab file. updatedFrom replaces the parser's sgd file with a given path before
 * calling update, so each test can feed the parser a file it has prepared. tearDown closes g only
 * when a test has assigned it, which only testGraphCreation does.
 */
package edu.cmu.querendipity.test;

import edu.cmu.querendipity.parser.SgdGeneLiteratureParser;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableTextGraph;
import ghirl.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class SgdGeneLiteratureParserTest extends GhirlTestSupport {

	MutableTextGraph g;
	@After public void tearDown() {
		if(g != null) 
			g.close();
	}
	@Test
	public void testAuthorParsing() {
		SgdGeneLiteratureParserTest.TestableSgdGeneLiteratureParser p 
										= new SgdGeneLiteratureParserTest.TestableSgdGeneLiteratureParser();
		// A trailing et al. is dropped and surrounding spaces are trimmed, which leaves one
		// author.
		String[] parts = p.splitAuthors("Hartman FC, et al. ");
		Assert.assertEquals(1,parts.length);
		Assert.assertEquals("Hartman FC",parts[0]);
		
		parts = p.splitAuthors("Klinman JP ");
		Assert.assertEquals(1,parts.length);
		Assert.assertEquals("Klinman JP",parts[0]);
		
		parts = p.splitAuthors("Phan SH and Mahler HR ");
		Assert.assertEquals(2,parts.length);
		Assert.assertEquals("Phan SH",parts[0]);
		Assert.assertEquals("Mahler HR",parts[1]);
		// only the word "and" splits
		Assert.assertArrayEquals(new String[] {"Hernandez JM", "Lindqvist B"}, p.splitAuthors("Hernandez JM and Lindqvist B"));
	}
	
	@Test
	public void testGraphCreation() throws IOException {
		Config.setProperty("ghirl.dbDir", "data");
		// The named graph is opened in mode 'w' under data, since dbDir is set first.
		g = new MutableTextGraph("SgdGeneLiteratureParserTest",'w');
		SgdGeneLiteratureParser parser = new SgdGeneLiteratureParser(new GraphLoader(g));
		parser.update();
		
		assertPresent(parser.graph,"Hartman");
		assertPresent(parser.graph,"Mockrin");
		assertPresent(parser.graph,"Phan");
		
		assertPresent(parser.graph,"1385");
		assertPresent(parser.graph,"Ligands");

		assertPresent(parser.graph,"TDH3");
		assertPresent(parser.graph,"YPL091W");
		assertPresent(parser.graph,"S000004387");

		// The name of the source file itself is expected to appear as a node.
		assertPresent(parser.graph,"gene_literature.tab");
	}
	
	@Test
	public void testFetchesMissingFile() {
		// the data folder exists but lacks the file: update fetches it from the web stand-in
		final File file = new File("target/sgd-fetch/gene_literature.tab");
		// The folder is created and the file is removed, so every run starts without the file.
		file.getParentFile().mkdirs();
		file.delete();
		SgdGeneLiteratureParser parser = updatedFrom(file);
		// The fetched file is expected to produce two papers, one of which links to gene IDH1.
		Assert.assertEquals(2, parser.getNodes("vt:paper").size());
		assertPresent(parser.graph, "IDH1");
	}

	@Test
	public void testPaperWithoutPmid() throws IOException {
		final File file = new File("target/sgd-no-pmid/gene_literature.tab");
		file.getParentFile().mkdirs();
		// The row's first column is empty, meaning it has no PMID, and it is still expected to
		// become one paper.
		Files.writeString(file.toPath(), "\tFrost K (1999) Unpublished\tIDH1\tYNL037C\tPrimary Literature\tS000004982\n");
		Assert.assertEquals(1, updatedFrom(file).getNodes("vt:paper").size());
	}

	/** A parser that reads file in place of data/gene_literature.tab, after its update. */
	private SgdGeneLiteratureParser updatedFrom(final File file) {
		// The instance initializer runs after the parser's constructor and before update, so
		// update reads the given file.
		SgdGeneLiteratureParser parser = new SgdGeneLiteratureParser(new GraphLoader(new MutableTextGraph())) {
			{ sgd = file; }
		};
		parser.update();
		return parser;
	}

	/**
	 * Re-exposes splitAuthors as public and delegates to the parent, so the test can call it
	 * directly.
	 */
	private class TestableSgdGeneLiteratureParser extends SgdGeneLiteratureParser {
		@Override
		public String[] splitAuthors(String allAuthors) {
			return super.splitAuthors(allAuthors);
		}
	}
}
