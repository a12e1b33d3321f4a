package de.obvara.service.api;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.session.ISessionSupport;

/**
 * A single call of a service: its name, its arguments, its session (getSession) and attributes
 * that live as long as the request.
 */
public interface IServiceRequest extends ISessionSupport {

	IArgs getArgs();

	Object getAttribute(Object key);

	/**
	 * @return The creation time in milliseconds.
	 */
	long getCreated();

	String getName();

	Object removeAttribute(Object key);

	void setArgs(IArgs args);

	/**
	 * @return The previous value.
	 */
	Object setAttribute(Object key, Object value);

}
