package de.obvara.tools.session;

/**
 * A user session: attributes kept across requests.
 */
public interface ISession {

	Object getAttribute(Object key);

	String getId();

	/**
	 * @return The previous value.
	 */
	Object setAttribute(Object key, Object value);

}
