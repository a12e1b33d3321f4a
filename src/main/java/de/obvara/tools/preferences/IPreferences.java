package de.obvara.tools.preferences;

import java.util.prefs.BackingStoreException;

/**
 * A node of preferences: string values by key, and child nodes by name.
 */
public interface IPreferences {

	/**
	 * Writes the values put to this node to its backing store.
	 */
	void flush() throws BackingStoreException;

	/**
	 * @return the value of key, or defaultValue if there is none
	 */
	String get(String key, String defaultValue);

	/**
	 * @return the value of key as a boolean, false if there is none
	 */
	default boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * @return the value of key as a boolean ("true" in any case is true), or defaultValue if there
	 *         is none
	 */
	default boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * @param name
	 *            the path of the child node, names separated by "/"
	 * @return the child node, created on demand
	 */
	IPreferences node(String name);

	void put(String key, String value);

	default void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	/**
	 * @return this node as seen in scope alone: values are read from and put to that scope only
	 */
	IPreferences restrict(String scope);
}
