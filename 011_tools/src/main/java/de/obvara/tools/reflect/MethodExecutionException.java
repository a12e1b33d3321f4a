package de.obvara.tools.reflect;

/**
 * The called method threw; the cause is what it threw.
 */
public class MethodExecutionException extends MethodException {

	private static final long serialVersionUID = 1L;

	public MethodExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
