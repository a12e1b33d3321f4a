package de.obvara.claptz;

/**
 * A point where instruments plug in extensions; its installer turns their elements into objects.
 */
public interface IExtensionPoint {

	String getId();

	/**
	 * The installer declared for the extension point (an ExtensionPointHandlerAdapter), created
	 * when the instrument was read.
	 */
	Object getInstaller();
}
