package de.obvara.tools.http.content;

import de.obvara.tools.locator.FileLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;

/**
 * The decoders by mime type: JSON becomes its value (maps, lists, strings, numbers...), a form
 * becomes a map of its fields (the first value of each) and an octet stream becomes a locator on
 * a temporary file holding the content.
 */
public final class HttpEntityDecoder {

	private static final Map<String, IHttpEntityDecoder> DECODERS = Map.of(
			"application/json", (headers, entity) -> HttpContentTools.JSON.readValue( //$NON-NLS-1$
					new String(read(entity), charset(entity)), Object.class),
			"application/x-www-form-urlencoded", (headers, entity) -> decodeForm( //$NON-NLS-1$
					new String(read(entity), charset(entity)), charset(entity)),
			"application/octet-stream", (headers, entity) -> decodeFile(entity)); //$NON-NLS-1$

	private static Charset charset(HttpEntity entity) {
		ContentType contentType = ContentType.get(entity);
		Charset charset = contentType == null ? null : contentType.getCharset();
		return charset == null ? StandardCharsets.UTF_8 : charset;
	}

	/**
	 * An empty content gives a locator on a file that does not exist, so its length is 0.
	 */
	private static Object decodeFile(HttpEntity entity) throws IOException {
		File file = File.createTempFile("content", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
		try (InputStream in = open(entity); OutputStream out = Files.newOutputStream(file.toPath())) {
			in.transferTo(out);
		}
		if (file.length() == 0) {
			file.delete();
		} else {
			file.deleteOnExit();
		}
		return new FileLocator(file);
	}

	private static Map<String, Object> decodeForm(String form, Charset charset) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String pair : form.split("&")) { //$NON-NLS-1$
			if (pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), charset);
			String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), charset); //$NON-NLS-1$
			fields.putIfAbsent(name, value);
		}
		return fields;
	}

	/**
	 * @return The decoder for the mime type (such as "application/json"), or null.
	 */
	public static IHttpEntityDecoder lookupDecoder(String mimeType) {
		return DECODERS.get(mimeType);
	}

	/**
	 * The content, unzipped if its encoding is gzip.
	 */
	private static InputStream open(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		if (entity.getContentEncoding() != null
				&& "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) { //$NON-NLS-1$
			return new GZIPInputStream(in);
		}
		return in;
	}

	private static byte[] read(HttpEntity entity) throws IOException {
		try (InputStream in = open(entity)) {
			return in.readAllBytes();
		}
	}

	private HttpEntityDecoder() {
	}
}
