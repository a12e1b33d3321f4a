package de.obvara.tools.preferences;

/**
 * An object that holds settings of its own and copies them from and to its preferences.
 */
public interface IPreferencesSyncher {

	/**
	 * Takes the settings from the preferences.
	 */
	void preferencesRestore();

	/**
	 * Puts the settings into the preferences.
	 */
	void preferencesStore();
}
