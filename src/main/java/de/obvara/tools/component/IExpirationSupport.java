package de.obvara.tools.component;

/**
 * Something that expires unless it is touched in time.
 */
public interface IExpirationSupport {

	boolean isExpired();

	/**
	 * Mark as used now.
	 */
	void touch();

}
