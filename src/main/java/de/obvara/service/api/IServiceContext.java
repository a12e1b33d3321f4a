package de.obvara.service.api;

/**
 * The view of the context (a group of services under one path) that a service sees.
 */
public interface IServiceContext {

	Object getAttribute(Object key);

	String getId();

	String getInitParameter(String name);

	String[] getInitParameterNames();

	String getPath();

	IServiceContainer getServiceContainer();

	Object removeAttribute(Object key);

	/**
	 * @return The previous value.
	 */
	Object setAttribute(Object key, Object value);

}
