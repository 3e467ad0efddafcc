// Stand-in for the GHIRL graph library, which no registry serves; written from its callers.
package ghirl.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeDistribution extends Distribution {
	private final Map<Object, Double> weights = new LinkedHashMap<Object, Double>();

	public TreeDistribution() {
	}

	public TreeDistribution(Object o) {
		add(1.0, o);
	}

	@Override
	public void add(double weight, Object o) {
		weights.merge(o, weight, Double::sum);
	}

	@Override
	public void addAll(double scale, Distribution d) {
		double total = d.getTotalWeight();
		for (Iterator<?> it = d.iterator(); it.hasNext();) {
			Object o = it.next();
			add(scale * d.getWeight(o) / total, o);
		}
	}

	@Override
	public void remove(Object o) {
		weights.remove(o);
	}

	@Override
	public int size() {
		return weights.size();
	}

	@Override
	public double getTotalWeight() {
		double total = 0;
		for (double w : weights.values()) total += w;
		return total;
	}

	@Override
	public double getWeight(Object o) {
		Double w = weights.get(o);
		return w == null ? 0 : w;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterator() {
		// A sorted copy, so callers may change this distribution while they walk it.
		List<Object> sorted = new ArrayList<Object>(weights.keySet());
		sorted.sort((a, b) -> Double.compare(weights.get(b), weights.get(a)));
		return sorted.iterator();
	}
}
