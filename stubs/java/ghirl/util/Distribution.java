// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.util;

import java.util.Iterator;

/**
 * A weighted set of objects. The iterator yields them by falling weight, ties in the order they
 * were first added.
 */
public abstract class Distribution {
	public abstract void add(double weight, Object o);

	/** Adds each object of d with scale * its weight / d's total weight. */
	public abstract void addAll(double scale, Distribution d);

	public abstract void remove(Object o);

	public abstract int size();

	public abstract double getTotalWeight();

	public abstract double getWeight(Object o);

	@SuppressWarnings("rawtypes")
	public abstract Iterator iterator();
}
