// Stand-in for the MinorThird library's progress counter, which no registry serves; written from
// its callers.
package edu.cmu.minorthird.util;

public class ProgressCounter {
	private final String units;
	private int count = 0;

	public ProgressCounter(String units) {
		this.units = units;
	}

	public void progress() {
		if (++count % 10000 == 0) System.out.println("... " + count + " " + units);
	}

	public void finished() {
		System.out.println("finished: " + count + " " + units);
	}
}
