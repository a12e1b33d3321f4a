/*
 * Signals that ClassTools or ObjectTools could not load, type-check or instantiate a class.
 */
package de.obvara.tools.reflect;

public class ObjectCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectCreationException(String message) {
		super(message);
	}

	public ObjectCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
