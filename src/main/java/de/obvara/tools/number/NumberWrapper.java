package de.obvara.tools.number;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A sequence of integers given as ranges, for example the port definition "80,8080-8090". The
 * string form is that definition.
 */
public class NumberWrapper {

	/**
	 * Pairs of first and last value, in order.
	 */
	private final List<int[]> ranges = new ArrayList<int[]>();

	protected NumberWrapper() {
		super();
	}

	/**
	 * Appends the values from first to last, both included.
	 */
	protected void addRange(int first, int last) {
		ranges.add(new int[] { first, last });
	}

	/**
	 * @return The values, as Integers, in order.
	 */
	public Iterator<Number> iterator() {
		return new Iterator<Number>() {

			private int range = 0;

			private long next = ranges.isEmpty() ? 0 : ranges.get(0)[0];

			@Override
			public boolean hasNext() {
				while (range < ranges.size() && next > ranges.get(range)[1]) {
					range++;
					if (range < ranges.size()) {
						next = ranges.get(range)[0];
					}
				}
				return range < ranges.size();
			}

			@Override
			public Number next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return Integer.valueOf((int) next++);
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int[] r : ranges) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(r[0]);
			if (r[1] != r[0]) {
				sb.append('-').append(r[1]);
			}
		}
		return sb.toString();
	}
}
