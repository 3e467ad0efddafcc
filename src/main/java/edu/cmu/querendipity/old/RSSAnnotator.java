package edu.cmu.querendipity.old;

import ghirl.graph.GraphLoader;
import ghirl.graph.MutableGraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * An annotator that loads the items of an RSS feed into the graph.
 */
public class RSSAnnotator extends AbstractCrawlerAnnotator {
	private static final Logger logger = Logger.getLogger(RSSAnnotator.class);
	
    /**
     * The feed saved by the most recent shouldRun call that found a change. shouldRun compares new
     * downloads against it, and getLastRssModel parses it.
     */
    protected static final String lastRssfile = "last.rss";
	protected File last;
	
	protected String rssURL;
	
	/**
	 * Constructs an RSSAnnotator.  Assumes:
	 * - the "rss-url" property points at an RSS url
	 * - the data directory is writable
	 * @param name annotator name
	 */
	public RSSAnnotator(String name) {
		// setup the AbstractCrawlerAnnotator
		init(name);

		// create a handle to the last.rss file in the data directory
		last = new File(datadir.getPath()+"/"+lastRssfile);
		
		// get the RSS url from the "rss-url" property
		rssURL = props.getProperty("rss-url");
	}

	/**
	 * Every call downloads a new copy named with the current time, to the second. A copy that
	 * differs from last.rss, or any copy when last.rss is absent, is copied over last.rss and
	 * kept. A copy that matches is deleted.
	 */
	@Override
	/**
	 * Checks today's RSS url (grabbing it right now) and diffs it against last.rss; returns true if todays differes or if there is no last.rss.
	 */
	public boolean shouldRun(MutableGraph g) {
		// create a file in the data directory with a name like "2010-04-21-14:03:18.rss" (todays date)
		File today = new File(datadir.getPath()+"/"+new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date())+".rss");

		// wget the rss url to today's file
		wget(rssURL, today);

		// by default, we should run (true)
		Boolean shouldRun = true;
		// unless an old version is present
		if(last.exists()) {
			// diff last.rss against today: if they are the same, don't run; if they are different, do
			shouldRun = filesDiffer(today,last);
			// null means the files couldn't be read, so don't run
			if(shouldRun==null)
				return false;
		}
		
		// shouldRun is never null here. When last.rss is absent it stays true, so the first
		// download becomes last.rss.
		if(shouldRun) 
			return copyAndTrue(today,last);
		else 
			return deleteAndFalse(today);
	}
	/**
	 * Diffs two files (one character at a time; goes fast enough) and returns TRUE if the files differ at any point (might be last.rss is smaller).
	 * @param f1
	 * @param f2
	 * @return true if the files differ, false if they are the same, null if they couldn't be read
	 */
	private Boolean filesDiffer(File f1, File f2) {
		try (FileReader f1Reader = new FileReader(f1);
				FileReader f2Reader = new FileReader(f2)) {
			
			int f1i = 0, f2i = 0;
			// Both readers advance together. If one file ends first, read returns -1 on one side
			// and a character on the other, so the method returns true. Only when both end at the
			// same point does the loop exit with false.
			while(f1i>=0 && f2i>=0) {
				f1i = f1Reader.read();
				f2i = f2Reader.read();
				if(f1i!=f2i) return true;
			}
		} catch (FileNotFoundException e) {
			logger.error("Problem opening files while diffing "+f1.getName()+" and "+f2.getName(),e);
			return null;
		} catch (IOException e) {
			logger.error("Problem opening files while diffing "+f1.getName()+" and "+f2.getName(),e);
			return null;
		}
		return false;
	}

	/**
	 * Copies one file over to another, overwriting the target file.
	 * @param today
	 * @param last
	 * @return true if the copy succeeded
	 */
	private boolean copyAndTrue(File today, File last) {
		try (FileChannel source = new FileInputStream(today).getChannel();
				FileChannel dest = new FileOutputStream(last).getChannel()) {
			// Writes source.size() bytes starting at position 0 of last.rss, so the destination
			// ends up holding today's file.
			dest.transferFrom(source, 0L, source.size());
		} catch (IOException e) {
			logger.error("Problem reading/writing files while copying today's file "+today.getName()+" to "+lastRssfile);
			return false;
		}
		return true;
	}

	/**
	 * When there was no update, delete the RSS file we downloaded, and return "should run" = false.
	 * @param today
	 * @return false
	 */
	private boolean deleteAndFalse(File today) {
		today.delete();
		return false;
	}

	@Override
	/**
	 * Load triples into ghirl for each RSS item.
	 */
	public void run(MutableGraph g) {
		// melt the graph
		g.melt();
		
		// create graph loader
		GraphLoader loader = new GraphLoader(g);
		
		// create model of any RSS file present
		PubMedRss rss = getLastRssModel();
		// A null model means last.rss could not be opened or parsed, so no lines are loaded.
		if(rss==null) {
			logger.error("Couldn't complete "+name);
			return;
		}
				
		// walk the rss model, adding for each item a paper node #:sha1(item.link)
		// with its description as keywords and its guid as pmid
		int nitems = 0;
		// A feed without a channel, or a channel without items, has no item list.
		if(rss.getChannel()!=null && rss.getChannel().getItemList()!=null)
		for(PubMedRssItem item : rss.getChannel().getItemList()) {
			nitems++;
			
			// The node id is the sha1 of the item link, so the same link in a later feed maps to
			// the same paper node.
			String id = sha1(item.getLink());
			// declare that #:id is a paper
			loader.loadLine("node "+id);
			loader.loadLine("edge isa "+id+" paper");

			// associate the PubMedItem.description as text
			loader.loadLine("node TEXT$"+id+" "+item.getDescription());
			// associate it as keywords to the paper
			loader.loadLine("edge hasKeywords "+id+" TEXT$"+id);
			// associate pubmed:#### as the item's ID
			loader.loadLine("edge hasId "+id+" "+item.getGuid());
			// and note that pubmed:#### is a pmid
			loader.loadLine("edge isa "+item.getGuid()+" pmid");
			
			// finally, declare that this rss item has finished for this annotator, so we don't work on it again
			loader.loadLine("edge completedAnnotator "+id+" "+name);
		}
		
		logger.info("Added "+nitems+" items.");
	}

	/**
	 * Reads the rss file from the last shouldRun from the filesystem.
	 * @return a read JAXB model of the last RSS file we grabbed due to a shouldRun() call, or null if it couldn't be read
	 */
	public PubMedRss getLastRssModel() {
		try (FileReader reader = new FileReader(last)) {
			JAXBContext context = JAXBContext.newInstance(PubMedRss.class);
			Unmarshaller um = context.createUnmarshaller();
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Reads last.rss, not the most recent download, so it sees the last feed that
			// differed.
			return (PubMedRss) um.unmarshal(xif.createXMLStreamReader(reader));
		} catch (JAXBException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (XMLStreamException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			logger.error("Couldn't find "+last.getName()+"?",e);
		} catch (IOException e) {
			logger.error(e);
		}
		// Reached after any open or parse failure. Callers must handle null.
		return null;
	}
}
