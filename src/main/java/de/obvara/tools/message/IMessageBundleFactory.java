package de.obvara.tools.message;

/**
 * Gives the message bundles by base name.
 */
public interface IMessageBundleFactory {

	/**
	 * @param classLoader
	 *            the class loader to find the bundle's resources with
	 */
	IMessageBundle getMessageBundle(String baseName, ClassLoader classLoader);
}
