/*
 * Checked exception carrying an int error code alongside the usual message and cause. Every
 * constructor takes the code last, and getErrorCode returns it unchanged.
 */
package de.obvara.uls.container;

public class ULSException extends Exception {

	private int errorCode;

	public ULSException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public ULSException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public ULSException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ULSException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
