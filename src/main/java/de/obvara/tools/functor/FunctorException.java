/*
 * Checked base for failed functor calls, carrying either a message or a cause.
 */
package de.obvara.tools.functor;

/**
 * A functor call failed.
 */
public class FunctorException extends Exception {

	private static final long serialVersionUID = 1L;

	public FunctorException(String message) {
		super(message);
	}

	public FunctorException(Throwable cause) {
		super(cause);
	}
}
