package de.obvara.tools.collection;

import java.util.Map;

/**
 * Map helpers.
 */
public class MapTools {

	/**
	 * @return The value of key, or defaultValue if the map has none (or holds null).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Map<?, ?> map, Object key, T defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : (T) value;
	}

	private MapTools() {
	}
}
