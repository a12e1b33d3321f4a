package de.obvara.service.common;

import de.obvara.service.api.ServiceException;

/**
 * Thrown from {@link DecoratedService#invokeBefore} to end a request early. The decorated service
 * is not called, and the carried value becomes the result.
 */
@SuppressWarnings("serial")
public class ServiceBreakException extends ServiceException {

	private final Object value;

	public ServiceBreakException(Object value) {
		super("service break");
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

}
