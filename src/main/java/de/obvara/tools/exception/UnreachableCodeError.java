package de.obvara.tools.exception;

/**
 * Thrown where the code should never get to.
 */
public class UnreachableCodeError extends Error {

	private static final long serialVersionUID = 1L;

	public UnreachableCodeError() {
		super();
	}

}
