package de.obvara.service.api;

/**
 * The service can't handle the request now; the caller may retry it later.
 */
@SuppressWarnings("serial")
public class ServiceRetryException extends ServiceException {

	public ServiceRetryException(String message) {
		super(message);
	}

}
