package de.obvara.tools.preferences;

import de.obvara.tools.preferences.common.ScopedPreferencesFactory;
import de.obvara.tools.servicelocator.ServiceLocator;

/**
 * Gives the preferences factory of the application: the one registered with the
 * {@link ServiceLocator}. If there is none yet, a {@link ScopedPreferencesFactory} is created,
 * which registers itself and keeps its values in memory only.
 */
public class PreferencesFactory {

	public static synchronized IPreferencesFactory get() {
		IPreferencesFactory factory = ServiceLocator.get().get(IPreferencesFactory.class);
		return factory == null ? new ScopedPreferencesFactory() : factory;
	}

	private PreferencesFactory() {
	}
}
