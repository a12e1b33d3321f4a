/*
 * Signals that a method called by name was not found; the message names class and method, as
 * "class.method".
 */
package de.obvara.tools.reflect;

public class MethodNotFoundException extends MethodException {

	private static final long serialVersionUID = 1L;

	public MethodNotFoundException(Class<?> clazz, String method) {
		super(clazz.getName() + "." + method); //$NON-NLS-1$
	}

	public MethodNotFoundException(String message) {
		super(message);
	}
}
