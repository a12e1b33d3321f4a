package de.obvara.tools.session;

/**
 * Something that knows its session, e.g. a request.
 */
@FunctionalInterface
public interface ISessionSupport {

	/**
	 * @return The session, or null.
	 */
	ISession getSession();

}
