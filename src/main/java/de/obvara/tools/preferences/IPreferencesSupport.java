package de.obvara.tools.preferences;

/**
 * An object that keeps its settings in a preferences node.
 */
public interface IPreferencesSupport {

	IPreferences getPreferences();
}
