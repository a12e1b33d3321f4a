package de.obvara.tools.nls;

import de.obvara.tools.servicelocator.ServiceLocator;

/**
 * Gives the NLS context of the application: the one registered with the {@link ServiceLocator},
 * else a per-thread one shared by all callers.
 */
public class NlsContext {

	private static final INlsContext fallback = new ThreadNlsContext();

	public static INlsContext get() {
		INlsContext context = ServiceLocator.get().get(INlsContext.class);
		return context == null ? fallback : context;
	}

	private NlsContext() {
	}
}
