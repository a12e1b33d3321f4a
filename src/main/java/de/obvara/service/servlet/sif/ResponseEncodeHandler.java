/*
 * Turns the message result into an HTTP entity, taking the content type from the "_accept" request
 * parameter, then the Accept header, then the type already on the message. The entity is stored on
 * the message for the header and send steps.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.http.common.HttpTools;
import de.obvara.tools.http.content.HttpContentTools;
import de.obvara.tools.http.content.HttpEntityAutoEncoder;
import de.obvara.tools.http.content.IHttpEntityEncoder;
import de.obvara.tools.string.StringTools;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseEncodeHandler extends CommonMessageHandler {

	// use auto encoding
	private final static IHttpEntityEncoder AUTO = new HttpEntityAutoEncoder();

	private final static Logger Log = LoggerFactory
			.getLogger(ResponseEncodeHandler.class);

	public final static String PARAM_ACCEPT = "_accept";

	@Override
	public void handle(IMessage message) throws Exception {
		Header[] headers = message.getHeaders();
		HttpServletRequest httpRequest = message.getRequest();
		// Example: "?_accept=application/json" wins over any Accept header.
		String contentType = httpRequest.getParameter(PARAM_ACCEPT);
		if (StringTools.isEmpty(contentType)) {
			contentType = HttpTools.getHeaderElementName(headers, "accept", null);
		}
		if (StringTools.isEmpty(contentType)) {
			contentType = message.getContentType();
		}
		IHttpEntityEncoder encoder = HttpContentTools.selectEncoder(contentType,
				AUTO);
		// When thrown from the response chain, this exception reaches the servlet's error
		// handling.
		if (encoder == null) {
			// TODO i18n
			throw new IOException(
					"no encoder for content type '" + contentType + "'");
		}
		Log.debug("SIF encode using {}", encoder);
		HttpEntity entity = encoder.encode(message.getResult());
		// With no requested type the entity's own content type is recorded; otherwise the
		// requested type is kept even if the encoder chose another.
		if (StringTools.isEmpty(contentType)) {
			// encoder delivered content type
			message.setContentType(entity.getContentType().getValue());
		} else {
			// try to control chosen content type
			message.setContentType(contentType);
		}
		message.setResponseEntity(entity);
	}
}
