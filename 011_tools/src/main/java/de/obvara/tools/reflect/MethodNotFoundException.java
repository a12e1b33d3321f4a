package de.obvara.tools.reflect;

public class MethodNotFoundException extends MethodException {

	private static final long serialVersionUID = 1L;

	public MethodNotFoundException(String message) {
		super(message);
	}
}
