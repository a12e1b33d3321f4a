package de.obvara.service.api;

/**
 * The view of a service container that services and decorators see.
 */
public interface IServiceContainer {

	Object getAttribute(Object key);

	String getId();

	String getInitParameter(String name);

	String[] getInitParameterNames();

	Object removeAttribute(Object key);

	/**
	 * @return The previous value.
	 */
	Object setAttribute(Object key, Object value);

}
