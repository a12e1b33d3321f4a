package de.obvara.tools.reflect;

/**
 * The called method threw; the cause is what it threw.
 */
public class MethodExecutionException extends MethodException {

	private static final long serialVersionUID = 1L;

	public MethodExecutionException(Class<?> clazz, String method, Throwable cause) {
		super(clazz.getName() + "." + method + ": " + cause.getMessage(), cause); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public MethodExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
