package edu.cmu.querendipity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers that write the lines a GraphLoader reads.
 */
public class GhirlMaker {

	public static String node(String id) {
		return "node " + id;
	}

	public static String node(String id, String text) {
		return "node " + id + " " + text;
	}

	public static String edge(String label, String from, String to) {
		return "edge " + label + " " + from + " " + to;
	}

	public static String join(String sep, String... parts) {
		return String.join(sep, parts);
	}

	/**
	 * @return the SHA-1 digest of the text's UTF-8 bytes, as 40 lowercase hex digits
	 */
	public static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
