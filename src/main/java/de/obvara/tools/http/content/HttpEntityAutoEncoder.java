package de.obvara.tools.http.content;

import de.obvara.tools.http.httpcomponents.FileEntity;
import de.obvara.tools.http.httpcomponents.LocatorEntity;
import de.obvara.tools.locator.ILocator;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Encodes a value by its type: a string as UTF-8 text, bytes as octet stream, a file or locator
 * by the type its name suggests, null as empty text and anything else as JSON.
 */
public class HttpEntityAutoEncoder implements IHttpEntityEncoder {

	private static final ContentType TEXT = ContentType.create("text/plain", StandardCharsets.UTF_8); //$NON-NLS-1$

	private static ContentType guessContentType(String name) {
		String mimeType = URLConnection.guessContentTypeFromName(name);
		return mimeType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(mimeType);
	}

	@Override
	public HttpEntity encode(Object value) throws IOException {
		if (value == null) {
			return new ByteArrayEntity(new byte[0], TEXT);
		}
		if (value instanceof String) {
			return new StringEntity((String) value, TEXT);
		}
		if (value instanceof byte[]) {
			return new ByteArrayEntity((byte[]) value, ContentType.APPLICATION_OCTET_STREAM);
		}
		if (value instanceof File) {
			File file = (File) value;
			return new FileEntity(file, guessContentType(file.getName()));
		}
		if (value instanceof ILocator) {
			ILocator locator = (ILocator) value;
			return new LocatorEntity(locator, guessContentType(locator.getName()));
		}
		return HttpContentTools.encodeJson(value);
	}
}
