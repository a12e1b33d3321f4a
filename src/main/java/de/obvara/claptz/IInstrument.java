package de.obvara.claptz;

import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.reflect.IClassLoaderSupport;

import java.io.IOException;
import java.util.List;

/**
 * A unit of extension: it declares extension points and extensions in its descriptor, has its
 * own directories and loads its classes through its class loader.
 */
public interface IInstrument extends IFileEnvironment, IClassLoaderSupport {

	/**
	 * Adds a new, empty extension of the extension point point.
	 */
	IExtension addExtension(String point);

	/**
	 * Writes the descriptor, with the current content of the extensions.
	 */
	void flush() throws IOException;

	/**
	 * The declared extension points.
	 */
	List<IExtensionPoint> getExtensionPoints();

	/**
	 * The extensions, in descriptor order.
	 */
	List<IExtension> getExtensions();

	String getId();
}
