package de.obvara.uls.http;

/**
 * An exception signalling an error that should be returned to the caller using
 * a specific http code.
 * 
 */
public class HttpException extends Exception {

	private int statusCode;

	public HttpException(int code, String s) {
		super(s);
		statusCode = code;
	}

	@Override
	public String getMessage() {
		return String.valueOf(statusCode) + " " + super.getMessage();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int newStatusCode) {
		statusCode = newStatusCode;
	}

}
