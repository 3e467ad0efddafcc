/*
 * An entry point whose main method does nothing.
 */
package edu.cmu.querendipity.old.apps;

public class LoadForCitations {

	public static void main(String[] args) {
	}

}
