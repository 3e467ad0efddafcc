/*
 * Exercises RSSAnnotator under the yeast-test configuration. The tests check its properties and
 * data directory, the download-and-diff check in shouldRun, and loading last.rss items into a text
 * graph. They also cover item-less feeds, a JAXB round trip of the feed model, and parsing the
 * stored last.rss. Several tests depend on the files held in the yeast-test data directory, above
 * all last.rss.
 */
package edu.cmu.querendipity.old;

import ghirl.graph.Graph;
import ghirl.graph.MutableTextGraph;
import ghirl.graph.TextGraph;
import ghirl.util.Config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.junit.Assert;
import org.junit.Test;

public class RSSAnnotatorTest {	
	/**
	 * Rebuilt by setupYeastTestAnnotator at the start of each test that uses it.
	 */
	RSSAnnotator ann;
	@Test
	public void testRSSAnnotator() {
		setupYeastTestAnnotator();

		Properties annprops = ann.getProperties();
		Assert.assertEquals("http://files.example/~rssuser/files/pubmed-rss-example.xml", annprops.getProperty("rss-url"));
		File dir = ann.getDataDirectory();
		Assert.assertTrue(dir.exists());
	}

	private void setupYeastTestAnnotator() {
		ann = new RSSAnnotator("yeast-test");
	}

	@Test
	public void testShouldRun() {
		setupYeastTestAnnotator();

		File dir = ann.getDataDirectory();
		// Emptying the data directory removes last.rss. The first shouldRun then takes the
		// no-previous-file branch and copies its download to last.rss. The second download matches
		// that copy character for character, so it returns false and deletes its own file, as long
		// as the feed did not change between the two calls.
		for(File f:dir.listFiles()) f.delete();
		
		// shouldRun never uses its graph argument, so null is passed.
		Assert.assertTrue(ann.shouldRun(null));
		Assert.assertFalse(ann.shouldRun(null));
	}
	
	@Test
	public void testRun() throws IOException {
		setupYeastTestAnnotator();
		// The graph database directory is pointed at target before the graph is created, so the
		// written graph lands there.
		Config.setProperty("ghirl.dbDir", "target");
		MutableTextGraph g = new MutableTextGraph("RSSAnnotatorTest", 'w');
		// loads the items of last.rss as papers with their PMIDs into a kept graph, then reopens it
		ann.run(g);
		g.close();
		// Reopening under the same name after close reads back what was kept, so the checks below
		// test stored data rather than only the in-memory graph.
		Graph kept = new TextGraph("RSSAnnotatorTest");
		// Each of the three feed items adds an isa edge to paper, so walking isaInverse from the
		// paper node reaches three nodes.
		Assert.assertEquals(3, kept.walk1(kept.getNodeId("","paper"), "isaInverse").size());
		Assert.assertEquals(1, CitationGraphAnnotator.getNodeForPmid("19708737", kept).size());
		// a word on the second line of a description
		Assert.assertEquals(1, kept.asQueryDistribution("ribosome").size());
	}

	@Test
	public void testRunWithoutItems() throws IOException {
		setupYeastTestAnnotator();
		// a feed with no channel, and a channel with no items, add no papers
		for (String feed : new String[] {"<rss/>", "<rss><channel><title>t</title></channel></rss>"}) {
			// run reads whatever file last points at, so reassigning the field feeds it these
			// strings. The first gives a null channel and the second a null item list. Both skip
			// the item loop, so no paper node is ever created.
			ann.last = new File("target/itemless.rss");
			Files.write(ann.last.toPath(), feed.getBytes());
			MutableTextGraph g = new MutableTextGraph();
			ann.run(g);
			Assert.assertNull(g.getNodeId("", "paper"));
		}
	}

	@Test
	public void testRssMarshaling() {
		PubMedRss rss = new PubMedRss(); 
		PubMedRss.PubMedRssChannel channel = new PubMedRss.PubMedRssChannel();
		rss.setChannel(channel);
				
		channel.setItemList(new ArrayList<PubMedRssItem>());
		channel.setTitle("channel title");
		channel.setDescription("channel description");
		channel.setDocs("channel docs");
		
		PubMedRssItem item1 = new PubMedRssItem();
		item1.setTitle("one");
		item1.setDescription("one description");
		PubMedRssItem item2 = new PubMedRssItem();
		item2.setTitle("two");
		item2.setDescription("two description");
		
		channel.getItemList().add(item1);
		channel.getItemList().add(item2);
		
		StringWriter sw = new StringWriter();
		Marshaller m;
		try {
			JAXBContext context = JAXBContext.newInstance(PubMedRss.class);
			m = context.createMarshaller();
			m.marshal(rss, sw);
			String srss = sw.toString();
			// Nothing is asserted here. The test passes as long as marshalling and unmarshalling
			// raise no JAXBException, which is rethrown as an AssertionError to fail it.
			System.out.println(srss.replace("<","\n<"));
			
			StringReader sr = new StringReader(srss);
			Unmarshaller um = context.createUnmarshaller();
			PubMedRss readRss = (PubMedRss) um.unmarshal(sr);
			
			System.out.println(readRss.getChannel().toString());
		} catch (JAXBException e) {
			throw new AssertionError(e);
		}	
	}

	@Test
	public void testGetLastChannel() {
		setupYeastTestAnnotator();
		
		// getLastRssModel returns null on any read or parse failure, so this check separates a
		// missing or malformed last.rss from a wrong value below.
		PubMedRss rss = ann.getLastRssModel();
		if(rss==null) Assert.fail("No RSS returned.");
		System.out.println("Read channel: "+rss.getChannel().toString() );
		// The expected title, link and description are exact strings from the stored last.rss, so
		// replacing that file means updating them.
		Assert.assertEquals("pubmed: (((\"saccharomyces\"[m...", rss.getChannel().getTitle());
		Assert.assertEquals("http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=Search&db=PubMed&term=%28%28%28%22Saccharomyces%22%5BMeSH%20Terms%5D%20OR%20%22ribosomes%22%5BMeSH%20Terms%5D%29%29%20AND%20%22has%20abstract%22%5BFilter%5D%29%20AND%20%22loprov" +
				"pmc%22%5BFilter%5D",rss.getChannel().getLink());
		Assert.assertEquals("NCBI: db=pubmed; Term=(((\"Saccharomyces\"[MeSH Terms] OR \"ribosomes\"[MeSH Terms])) AND \"has abstract\"[Filter]) AND \"loprovpmc\"[Filter]", rss.getChannel().getDescription());
		Assert.assertTrue(rss.getChannel().getItemList()!=null);
		Assert.assertEquals(3L,rss.getChannel().getItemList().size());
		Assert.assertEquals("Bend-twist-stretch model for coarse elastic network simulation of biomolecular motion.",rss.getChannel().getItemList().get(0).getTitle());

	}
	
}
