// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.util;

/**
 * Settings, kept in the System properties. ghirl.dbDir, the folder of named graphs, defaults to
 * the working folder.
 */
public class Config {
	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}

	public static String getProperty(String key) {
		return System.getProperty(key, "ghirl.dbDir".equals(key) ? "." : null);
	}
}
