/*
 * Keeps one provider list in a single eagerly created instance that get returns; clear empties the
 * list while holding the instance lock.
 */
package de.obvara.security.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The security device providers known to the application.
 */
public class DeviceProviderRegistry {

	private static final DeviceProviderRegistry instance = new DeviceProviderRegistry();

	public static DeviceProviderRegistry get() {
		return instance;
	}

	private final List<Object> providers = new ArrayList<>();

	private DeviceProviderRegistry() {
	}

	public synchronized void clear() {
		providers.clear();
	}
}
