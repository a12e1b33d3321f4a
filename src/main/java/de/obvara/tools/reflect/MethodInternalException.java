package de.obvara.tools.reflect;

/**
 * The method was found but refused the call, for example for wrong arguments.
 */
public class MethodInternalException extends MethodException {

	private static final long serialVersionUID = 1L;

	public MethodInternalException(Class<?> clazz, String method, String message) {
		super(clazz.getName() + "." + method + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
