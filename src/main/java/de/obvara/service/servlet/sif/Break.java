package de.obvara.service.servlet.sif;

/**
 * Thrown by a handler to end the current handler chain without an error.
 */
public class Break extends Exception {

	private static final long serialVersionUID = 1L;

	public Break() {
		super();
	}
}
