package de.obvara.tools.locator;

import java.io.IOException;

public interface ILocatorFactory {

	/**
	 * A locator for location, or null if this factory has none.
	 */
	ILocator createLocator(String location) throws IOException;
}
