package de.obvara.tools.result;

import de.obvara.tools.content.IMimeTypeSupport;
import de.obvara.tools.locator.ILocator;

/**
 * The content of a locator, sent with the given content type.
 */
public class LocatorBasedResult implements IStreamResult, IMimeTypeSupport {

	private final String contentType;

	private final ILocator locator;

	public LocatorBasedResult(String contentType, ILocator locator) {
		this.contentType = contentType;
		this.locator = locator;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public ILocator getLocator() {
		return locator;
	}
}
