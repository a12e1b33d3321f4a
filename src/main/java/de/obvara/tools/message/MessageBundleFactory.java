package de.obvara.tools.message;

import de.obvara.tools.servicelocator.ServiceLocator;

/**
 * Gives the message bundle factory of the application: the one registered with the
 * {@link ServiceLocator}, else one that finds the bundles in the NLS context's locale.
 */
public class MessageBundleFactory {

	private static final IMessageBundleFactory fallback = new NlsContextMessageBundleFactory();

	public static IMessageBundleFactory get() {
		IMessageBundleFactory factory = ServiceLocator.get().get(IMessageBundleFactory.class);
		return factory == null ? fallback : factory;
	}

	private MessageBundleFactory() {
	}
}
