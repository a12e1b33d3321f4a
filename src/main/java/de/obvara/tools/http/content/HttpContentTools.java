package de.obvara.tools.http.content;

import de.obvara.tools.functor.IArgs;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Choose the decoder or encoder for a content type.
 */
public final class HttpContentTools {

	/**
	 * Writes args as a JSON object. Unnamed bindings are keyed by their position; undefined
	 * bindings are left out.
	 */
	@SuppressWarnings("serial")
	private static class ArgsSerializer extends StdSerializer<IArgs> {

		ArgsSerializer() {
			super(IArgs.class);
		}

		@Override
		public void serialize(IArgs args, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			gen.writeStartObject();
			int cnt = 0;
			for (Iterator<IArgs.IBinding> it = args.bindings(); it.hasNext(); cnt++) {
				IArgs.IBinding b = it.next();
				if (b.isDefined()) {
					gen.writeFieldName(b.getName() != null ? b.getName() : String.valueOf(cnt));
					provider.defaultSerializeValue(b.getValue(), gen);
				}
			}
			gen.writeEndObject();
		}
	}

	static final ObjectMapper JSON = new ObjectMapper()
			.registerModule(new SimpleModule().addSerializer(IArgs.class, new ArgsSerializer()));

	private static final Map<String, IHttpEntityEncoder> ENCODERS = Map.of(
			"application/json", HttpContentTools::encodeJson); //$NON-NLS-1$

	/**
	 * The value as JSON, UTF-8 encoded.
	 */
	static HttpEntity encodeJson(Object value) throws IOException {
		return new ByteArrayEntity(JSON.writeValueAsBytes(value), ContentType.APPLICATION_JSON);
	}

	/**
	 * @return The mime type of a content type such as "text/plain; charset=UTF-8", lower case, or
	 *         null for an empty content type.
	 */
	private static String mimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int index = contentType.indexOf(';');
		String mimeType = (index < 0 ? contentType : contentType.substring(0, index)).trim();
		return mimeType.isEmpty() ? null : mimeType.toLowerCase(Locale.ROOT);
	}

	/**
	 * The decoder for the Content-Type header, or dflt if there is none.
	 */
	public static IHttpEntityDecoder selectDecoder(Header[] headers, IHttpEntityDecoder dflt) {
		for (Header header : headers) {
			if ("Content-Type".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
				return selectDecoder(header.getValue(), dflt);
			}
		}
		return dflt;
	}

	/**
	 * The decoder for the content type, or dflt if there is none.
	 */
	public static IHttpEntityDecoder selectDecoder(String contentType, IHttpEntityDecoder dflt) {
		String mimeType = mimeType(contentType);
		IHttpEntityDecoder decoder = mimeType == null ? null : HttpEntityDecoder.lookupDecoder(mimeType);
		return decoder == null ? dflt : decoder;
	}

	/**
	 * The encoder for the content type, or dflt if there is none.
	 */
	public static IHttpEntityEncoder selectEncoder(String contentType, IHttpEntityEncoder dflt) {
		String mimeType = mimeType(contentType);
		IHttpEntityEncoder encoder = mimeType == null ? null : ENCODERS.get(mimeType);
		return encoder == null ? dflt : encoder;
	}

	private HttpContentTools() {
	}
}
