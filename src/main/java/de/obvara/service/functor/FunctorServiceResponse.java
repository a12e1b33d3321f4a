/*
 * Holds the single result value of a service call made outside a container.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceResponse;

public class FunctorServiceResponse implements IServiceResponse {

	/**
	 * Null until setValue is called.
	 */
	private Object value;

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object result) {
		this.value = result;
	}

}
