/*
 * Checks two static helpers: wget writes a non-empty file for a reachable page and leaves no file
 * behind when the fetch fails, and sha1 returns a fixed hex digest for a fixed input string. Both
 * wget checks need network access.
 */
package edu.cmu.querendipity.old;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class AbstractCrawlerAnnotatorTest {
	@Test
	public void testWget() {
		File outfile = new File("google.com.html");
		AbstractCrawlerAnnotator.wget("http://www.google.com", outfile);
		Assert.assertTrue(outfile.exists());
		System.out.println("File Length (>0): " + outfile.length());
		Assert.assertTrue(outfile.length() > 0);
		// The file is removed here so the following exists check reflects only the failed fetch,
		// not the earlier successful one.
		outfile.delete();
		// a failed download leaves no file, so a caller fetches it again
		AbstractCrawlerAnnotator.wget("http://www.google.com/missing", outfile);
		Assert.assertFalse(outfile.exists());
	}
	
	@Test
	public void testSha1() {
		String text = "The quick brown fox jumps over the lazy dog\n";
		String resp = AbstractCrawlerAnnotator.sha1(text);
		System.out.println("SHA1: " + resp);
		Assert.assertEquals("be417768b5c3c5c1d9bcb2e7c119196dd76b5570", resp);
	}
}
