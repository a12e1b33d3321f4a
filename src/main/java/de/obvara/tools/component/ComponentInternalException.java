package de.obvara.tools.component;

/**
 * An unchecked exception for a component failure that its caller cannot handle.
 */
public class ComponentInternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComponentInternalException(Throwable cause) {
		super(cause);
	}

}
