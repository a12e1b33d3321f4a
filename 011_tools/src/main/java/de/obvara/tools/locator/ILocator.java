package de.obvara.tools.locator;

/**
 * Points to a resource, for example a file.
 */
public interface ILocator {
}
