/*
 * Unchecked exception that pattern parsing and config start-up throw to report failures.
 */
package de.obvara.uls.container;

public class ULSRuntimeException extends RuntimeException {

	public ULSRuntimeException(String message) {
		super(message);
	}

	public ULSRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ULSRuntimeException(Throwable cause) {
		super(cause);
	}

}
