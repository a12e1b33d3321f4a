package de.obvara.tools.reflect;

/**
 * A method could not be called by name, or failed.
 */
public class MethodException extends Exception {

	private static final long serialVersionUID = 1L;

	public MethodException(String message) {
		super(message);
	}

	public MethodException(String message, Throwable cause) {
		super(message, cause);
	}
}
