/*
 * Serves HTTP content from a locator, opening a fresh stream from it on every getContent and
 * writeTo, which is why it reports itself repeatable and not streaming. The length is the
 * locator's own.
 */
package de.obvara.tools.http.httpcomponents;

import de.obvara.tools.locator.ILocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;

/**
 * An httpcore entity whose content is read from a locator, each time it is asked for.
 */
public class LocatorEntity extends AbstractHttpEntity {

	private final ILocator locator;

	public LocatorEntity(ILocator locator, ContentType contentType) {
		this.locator = locator;
		setContentType(contentType.toString());
	}

	@Override
	public InputStream getContent() throws IOException {
		return locator.getInputStream();
	}

	@Override
	public long getContentLength() {
		return locator.getLength();
	}

	public ILocator getLocator() {
		return locator;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// try-with-resources closes the locator stream but not out, which the caller owns; flush
		// then pushes the copied bytes through.
		try (InputStream in = locator.getInputStream()) {
			in.transferTo(out);
		}
		out.flush();
	}
}
