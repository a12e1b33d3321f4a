package de.obvara.tools.attribute;

/**
 * An object that holds attributes by key.
 */
public interface IAttributeSupport {

	Object getAttribute(Object key);

	/**
	 * @return the value removed, or null
	 */
	Object removeAttribute(Object key);

	/**
	 * @return the value replaced, or null
	 */
	Object setAttribute(Object key, Object value);
}
