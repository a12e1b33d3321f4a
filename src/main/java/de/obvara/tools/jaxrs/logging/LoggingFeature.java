/*
 * Logs each request and response passing through the JAX-RS application to one slf4j logger at one
 * level. configure registers a single LoggingFilter that is request filter, response filter and
 * writer interceptor at once. A request is logged immediately, after its text entity has been
 * peeked at and the stream rewound. A response with a text entity is logged only after it has been
 * written: the response filter swaps in a copying stream and parks the message and stream in
 * request properties, where aroundWriteTo finds them.
 */
package de.obvara.tools.jaxrs.logging;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.WriterInterceptor;
import jakarta.ws.rs.ext.WriterInterceptorContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logs each request and response of the JAX-RS application to an slf4j logger: the request line
 * or status, the headers and, for text entities, up to maxEntitySize bytes of the entity.
 */
public class LoggingFeature implements Feature {

	/**
	 * What is logged besides the request line or status.
	 */
	public enum Verbosity {
		/** The headers, and the entity when its media type is text (also JSON, XML and forms). */
		PAYLOAD_TEXT
	}

	/**
	 * Copies the first bytes written to the entity stream, and counts all of them.
	 */
	private class EntityCopyStream extends FilterOutputStream {

		/**
		 * Holds at most maxEntitySize bytes, while count keeps growing past that so appendEntity
		 * can tell the entity was cut.
		 */
		private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

		private long count;

		EntityCopyStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Every byte goes on to the real stream, whatever part of it is copied.
			out.write(b, off, len);
			// Copies only what still fits: with maxEntitySize 100, count 90 and len 30 it copies
			// 10 bytes and count becomes 120; after that the length clamps to 0.
			copy.write(b, off, (int) Math.max(0, Math.min(len, maxEntitySize - count)));
			count += len;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			if (count < maxEntitySize) {
				copy.write(b);
			}
			count++;
		}
	}

	private class LoggingFilter
			implements ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {

		@Override
		public void aroundWriteTo(WriterInterceptorContext context)
				throws IOException, WebApplicationException {
			// The entity is written first, so the copy stream has seen all of it before the
			// message is logged.
			context.proceed();
			StringBuilder message = (StringBuilder) context.getProperty(PROPERTY_MESSAGE);
			EntityCopyStream stream = (EntityCopyStream) context.getProperty(PROPERTY_STREAM);
			// Both are missing when the response filter already logged the message itself, for a
			// response without a text entity.
			if (message != null && stream != null) {
				appendEntity(message, stream.copy.toByteArray(), stream.count,
						charset(context.getMediaType()));
				log(message);
			}
		}

		@Override
		public void filter(ContainerRequestContext request) throws IOException {
			StringBuilder message = new StringBuilder("> ").append(request.getMethod()).append(' ')
					.append(request.getUriInfo().getRequestUri());
			appendHeaders(message, "> ", request.getHeaders());
			if (request.hasEntity() && isText(request.getMediaType())) {
				InputStream in = request.getEntityStream();
				// Mark and reset need a stream that supports them; the buffered wrapper keeps the
				// peeked bytes.
				if (!in.markSupported()) {
					in = new BufferedInputStream(in);
				}
				// Reads one byte more than is logged so a longer entity shows: with maxEntitySize
				// 1000 and a 1500-byte body it reads 1001 bytes, logs 1000 and appends the marker.
				// The mark limit must cover that read for reset to work.
				in.mark(maxEntitySize + 1);
				byte[] bytes = in.readNBytes(maxEntitySize + 1);
				in.reset();
				// The rewound stream replaces the original so the resource method still reads the
				// entity from its first byte.
				request.setEntityStream(in);
				appendEntity(message, bytes, bytes.length, charset(request.getMediaType()));
			}
			log(message);
		}

		@Override
		public void filter(ContainerRequestContext request, ContainerResponseContext response) {
			StringBuilder message = new StringBuilder("< ").append(response.getStatus());
			appendHeaders(message, "< ", response.getStringHeaders());
			if (response.hasEntity() && isText(response.getMediaType())) {
				// logged when the entity has been written, see aroundWriteTo
				EntityCopyStream stream = new EntityCopyStream(response.getEntityStream());
				response.setEntityStream(stream);
				// Request properties are visible to the writer interceptor of the same request,
				// which completes and logs this message.
				request.setProperty(PROPERTY_MESSAGE, message);
				request.setProperty(PROPERTY_STREAM, stream);
			} else {
				log(message);
			}
		}
	}

	private static final String PROPERTY_MESSAGE = LoggingFeature.class.getName() + ".message"; //$NON-NLS-1$

	private static final String PROPERTY_STREAM = LoggingFeature.class.getName() + ".stream"; //$NON-NLS-1$

	private final Level level;

	private final Logger logger;

	private final int maxEntitySize;

	public LoggingFeature(Logger logger, Level level, Verbosity verbosity, int maxEntitySize) {
		this.logger = logger;
		this.level = level;
		this.maxEntitySize = maxEntitySize;
	}

	private void appendEntity(StringBuilder message, byte[] bytes, long count, Charset charset) {
		// The request side passes maxEntitySize + 1 bytes; the extra byte is dropped here and only
		// counts toward the marker.
		int length = Math.min(bytes.length, maxEntitySize);
		message.append('\n').append(new String(bytes, 0, length, charset));
		if (count > maxEntitySize) {
			message.append("...more...");
		}
	}

	private void appendHeaders(StringBuilder message, String prefix,
			MultivaluedMap<String, String> headers) {
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			message.append('\n').append(prefix).append(header.getKey()).append(": ")
					.append(String.join(",", header.getValue()));
		}
	}

	private Charset charset(MediaType mediaType) {
		String name = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
		// Without a media type or charset parameter the entity is decoded as UTF-8.
		return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
	}

	@Override
	public boolean configure(FeatureContext context) {
		context.register(new LoggingFilter());
		return true;
	}

	private boolean isText(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		String subtype = mediaType.getSubtype();
		// Subtypes ending in json or xml, such as suffixed vendor types, count as text, as do
		// URL-encoded forms.
		return "text".equals(mediaType.getType()) || subtype.endsWith("json")
				|| subtype.endsWith("xml")
				|| MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(mediaType);
	}

	private void log(StringBuilder message) {
		logger.atLevel(level).log(message.toString());
	}
}
