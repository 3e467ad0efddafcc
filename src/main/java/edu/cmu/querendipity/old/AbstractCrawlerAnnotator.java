package edu.cmu.querendipity.old;

import edu.cmu.querendipity.GhirlMaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Subclasses call init(name) before reading props or datadir; until then both are null.
 */
public abstract class AbstractCrawlerAnnotator extends GhirlMaker implements CrawlerAnnotator {
	private final static Logger logger = Logger.getLogger(AbstractCrawlerAnnotator.class);
	
    /* Edge types used in this bot */
	public static final String ISA_EDGE = "isa";
	public static final String HASKEYWORDS_EDGE = "hasKeywords";
	public static final String HASANNOTATOR_EDGE = "completedAnnotator";
	public static final String NEEDSANNOTATOR_EDGE = "needsAnnotator";
	public static final String HASID_EDGE = "hasId";
	public static final String MENTIONS_EDGE = "mentions";
	public static final String CITES_EDGE = "cites";
	
	/**
	 * The annotator's name; also used for its properties file and data directory.
	 */
	protected String name;
	protected String propertiesFile;
	protected File datadir;
	protected Properties props;

	public Properties getProperties() {
		return props;
	}
	
	@Override
	public File getDataDirectory() {
		return datadir;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * A missing properties file only logs an error and leaves props empty, so callers' defaults
	 * apply.
	 */
	protected void init(String name) {
		this.name = name;
		this.propertiesFile = name + ".properties";
		this.props = new Properties();
		loadProperties(this.propertiesFile, this.props);
		
    	// Relative to the working directory; the result of mkdir is not checked.
    	datadir = new File(this.name+"-data");
    	if (!datadir.exists()) {
    		datadir.mkdir();
    	}
	}
	
    /**
     * Loads the annotator's properties from propertiesFile on the classpath.
     * Logs an error if the file can't be found.
     * @throws IllegalStateException If propertiesFile can't be read
     */
    protected static void loadProperties(String propertiesFile, Properties props) {
    	try (InputStream in = AbstractCrawlerAnnotator.class.getClassLoader().getResourceAsStream(propertiesFile)) {
    		if (in != null) props.load(in);
    		else {
    			logger.error("Couldn't get properties file "+propertiesFile+"!");
    		}
    	} catch (IOException e) {
    		throw new IllegalStateException("error getting "+propertiesFile+": " + e);
    	}
    }

    /**
     * Downloads url into outfile, skipping blank lines.
     * Errors are printed, not thrown, and remove outfile.
     * @param url the address to fetch
     * @param outfile the file to write to
     */
    public static void wget(String url, File outfile) {
    	// Checked before the output file is opened, so a null URL leaves outfile untouched.
    	if (url == null) throw new NullPointerException();

    	FileWriter out = null;
    	InputStream in = null;
    	boolean failed = false;
    	try {
    		// The output file is created or truncated before connecting; a failed fetch deletes it.
    		out = new FileWriter(outfile);
    		// Only spaces are escaped, e.g. "Cited Articles" becomes "Cited%20Articles"; other
    		// characters pass unchanged.
    		URL con = new URL(url.replaceAll(" ", "%20"));
    		in = con.openStream();
    		BufferedReader bf = new BufferedReader(new InputStreamReader(in));
    		String line;
    	
    		while ((line = bf.readLine()) != null) {
    			// Whitespace-only lines are dropped too, and every kept line ends in "\n" whatever
    			// the source line ending was.
    			if (!line.trim().equals("")) {
    				out.write(line);
    				out.write("\n");
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		failed = true;
    	} finally {
    		if (in != null) {
	    		try {
					in.close();
				} catch (IOException e) {}
    		}
    		if (out != null) {
	    		try {
					out.close();
				} catch (IOException e) {}
    		}
    		if (failed) outfile.delete();
    	}
    }
	
}
