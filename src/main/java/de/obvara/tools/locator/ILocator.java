package de.obvara.tools.locator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Points to a resource, for example a file.
 */
public interface ILocator {

	/**
	 * Deletes the resource.
	 */
	void delete() throws IOException;

	boolean exists();

	/**
	 * A new stream reading the resource's content; the caller closes it.
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * The length of the resource in bytes, 0 if it does not exist.
	 */
	long getLength();

	/**
	 * The name of the resource, without its path.
	 */
	String getName();

	/**
	 * A new stream writing the resource's content, replacing what it held; the caller closes it.
	 */
	OutputStream getOutputStream() throws IOException;

	String getPath();
}
