package de.obvara.tools.locator;

import de.obvara.tools.adapter.AdapterTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocatorTools {

	/**
	 * A factory that asks the locator factories of the scope objects in turn (each object adapted
	 * to {@link ILocatorFactory}) and returns the first locator found, or null.
	 */
	public static ILocatorFactory createLookupFactory(final Object[] scope) {
		return new ILocatorFactory() {
			@Override
			public ILocator createLocator(String location) throws IOException {
				for (Object object : scope) {
					ILocatorFactory factory = (ILocatorFactory) AdapterTools.getAdapter(object,
							ILocatorFactory.class, null);
					if (factory == null) {
						continue;
					}
					ILocator locator = factory.createLocator(location);
					if (locator != null) {
						return locator;
					}
				}
				return null;
			}
		};
	}

	/**
	 * Writes the content of from to to, replacing what to held.
	 */
	public static void copy(ILocator from, ILocator to) throws IOException {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			in.transferTo(out);
		}
	}

	private LocatorTools() {
	}
}
