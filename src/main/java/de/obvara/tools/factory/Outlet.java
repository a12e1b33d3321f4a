package de.obvara.tools.factory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The factories known to the application, by name.
 */
public class Outlet {

	private static final Outlet instance = new Outlet();

	public static Outlet get() {
		return instance;
	}

	private final Map<String, IFactory<?>> factories = new LinkedHashMap<>();

	private Outlet() {
	}

	public synchronized void clear() {
		factories.clear();
	}
}
