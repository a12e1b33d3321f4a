package de.obvara.tools.servicelocator;

import java.util.HashMap;
import java.util.Map;

/**
 * The application-wide services, one per type.
 */
public class ServiceLocator {

	private static final ServiceLocator instance = new ServiceLocator();

	public static ServiceLocator get() {
		return instance;
	}

	private final Map<Class<?>, Object> services = new HashMap<>();

	private ServiceLocator() {
	}

	/**
	 * @return the service registered for type, or null
	 */
	public synchronized <T> T get(Class<T> type) {
		return type.cast(services.get(type));
	}

	/**
	 * Registers service for type, in place of any registered before.
	 */
	public synchronized <T> void put(Class<T> type, T service) {
		services.put(type, service);
	}

	public synchronized void remove(Class<?> type) {
		services.remove(type);
	}
}
