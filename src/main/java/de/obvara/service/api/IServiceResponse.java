package de.obvara.service.api;

/**
 * Holds the result value of a service invocation.
 */
public interface IServiceResponse {

	Object getValue();

	void setValue(Object value);

}
