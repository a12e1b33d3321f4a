/*
 * Holds the application's preferences node, created under a fixed name below the
 * PreferencesFactory root and seeded with a default for the autostart flag. getPreferences runs at
 * construction through @PostConstruct. It creates the node and publishes this instance in the
 * ServiceLocator, which is where the static get() finds it. @DependsOn("preferences") makes the
 * preferences bean exist first. The autostart getter and setter use the node directly, and the
 * setter flushes it.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.tools.preferences.IPreferences;
import de.obvara.tools.preferences.IPreferencesSupport;
import de.obvara.tools.preferences.IPreferencesSyncher;
import de.obvara.tools.preferences.PreferencesFactory;
import de.obvara.tools.servicelocator.ServiceLocator;

import jakarta.annotation.PostConstruct;

import java.util.prefs.BackingStoreException;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Preferences for this application.
 */
@Component
@DependsOn("preferences")
public class FsmPreferences implements IPreferencesSupport, IPreferencesSyncher {

	public static final String AUTOSTART_ALLOWED = "autostartAllowed";

	public static FsmPreferences get() {
		return ServiceLocator.get().get(FsmPreferences.class);
	}

	/** autostart allowed? */
	private boolean autostartAllowed;

	private IPreferences preferences;

	protected IPreferences createPreferences() {
		String name = getPreferencesName();
		IPreferences root = PreferencesFactory.get().getRoot();
		IPreferences result = root.node(name);
		// preferencesInit receives the view restricted to "DEFAULT", not the returned node itself.
		IPreferences defaultPreferences = result.restrict("DEFAULT");
		preferencesInit(defaultPreferences);
		return result;
	}

	@PostConstruct
	@Override
	public final IPreferences getPreferences() {
		if (preferences == null) {
			preferences = createPreferences();
			ServiceLocator.get().put(FsmPreferences.class, this);
		}
		return preferences;
	}

	protected String getPreferencesName() {
		return "de.obvara.prefs.fsm";
	}

	/**
	 * Reads the field directly, so it throws a NullPointerException if called before
	 * getPreferences has set the node.
	 */
	public boolean isAutostartAllowed() {
		return preferences.getBoolean(AUTOSTART_ALLOWED);
	}

	public void setAutostartAllowed(boolean autostartAllowed) throws BackingStoreException {
		preferences.putBoolean(AUTOSTART_ALLOWED, autostartAllowed);
		preferences.flush();
	}

	protected void preferencesInit(IPreferences preferences) {
		// initialize missing values with defaults
		preferences.putBoolean(AUTOSTART_ALLOWED, true);
	}

	@Override
	public void preferencesRestore() {
		IPreferences preferences = getPreferences();
		autostartAllowed = preferences.getBoolean(AUTOSTART_ALLOWED, true);
	}

	@Override
	public void preferencesStore() {
		IPreferences preferences = getPreferences();
		preferences.putBoolean(AUTOSTART_ALLOWED, isAutostartAllowed());
	}
}
