package de.obvara.tools.preferences;

/**
 * Gives the preferences of the application.
 */
public interface IPreferencesFactory {

	/**
	 * @return the main node, the one of the application's common preferences
	 */
	IPreferences getMain();

	/**
	 * @return the root node, the parent of all others
	 */
	IPreferences getRoot();
}
