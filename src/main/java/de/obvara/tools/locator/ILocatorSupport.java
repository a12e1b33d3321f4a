package de.obvara.tools.locator;

/**
 * An object whose content is found through a locator.
 */
public interface ILocatorSupport {

	ILocator getLocator();
}
