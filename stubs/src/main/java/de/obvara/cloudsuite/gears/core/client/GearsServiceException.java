// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

/**
 * A call to the Gears microservice was refused or failed; the message is the service's.
 */
public class GearsServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public GearsServiceException(String message) {
		super(message);
	}

	public GearsServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
