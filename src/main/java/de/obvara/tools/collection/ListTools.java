package de.obvara.tools.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List helpers.
 */
public class ListTools {

	/**
	 * @return a new modifiable list holding elements, in order
	 */
	@SafeVarargs
	public static <T> List<T> with(T... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}

	private ListTools() {
	}
}
