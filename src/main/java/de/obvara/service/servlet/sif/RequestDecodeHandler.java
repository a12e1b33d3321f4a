package de.obvara.service.servlet.sif;

import de.obvara.tools.http.common.HttpTools;
import de.obvara.tools.http.content.HttpContentTools;
import de.obvara.tools.http.content.HttpEntityDecoder;
import de.obvara.tools.http.content.IHttpEntityDecoder;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.string.StringTools;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspect the http content and try to decode it into the "_content" argument.
 * <p>
 * <b>Note: this handler accesses the request's input stream to check for a
 * message entity, unless "_content" is already set. Later reads of the request
 * body will contain no data.
 * <p>
 * The decoder is selected from the "_contentType" parameter or, if missing,
 * from the request headers. If no decoder can be determined, an
 * {@link IOException} is thrown.
 * <p>
 * 
 * 
 */
public class RequestDecodeHandler extends CommonMessageHandler {

	private static final Logger Log = LoggerFactory.getLogger(RequestDecodeHandler.class);

	private static final IHttpEntityDecoder DEFAULT = HttpEntityDecoder.lookupDecoder("application/octet-stream");//$NON-NLS-1$

	public static final String ARG_CONTENT = "_content"; //$NON-NLS-1$

	public static final String PARAM_CONTENTTYPE = "_contentType"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		//
		// handle the actual message request and/or parameter.
		if (message.getArgs().get(ARG_CONTENT) != null) {
			Log.debug("SIF decode content already set");
			return;
		}
		Header[] headers = message.getHeaders();
		HttpServletRequest request = message.getRequest();
		InputStream is = message.getRequest().getInputStream();
		// Length -1 marks the length as unknown, so the stream is read to its end.
		InputStreamEntity entity = new InputStreamEntity(is, -1);
		entity.setContentEncoding(HttpTools.getFirstHeader(headers, "content-encoding")); //$NON-NLS-1$
		entity.setContentType(HttpTools.getFirstHeader(headers, "Content-Type")); //$NON-NLS-1$
		// A "_contentType" parameter overrides the Content-Type header, both for decoder selection
		// and on the entity.
		String contentType = request.getParameter(PARAM_CONTENTTYPE);
		boolean defaultType = false;
		IHttpEntityDecoder decoder;
		if (StringTools.isEmpty(contentType)) {
			decoder = HttpContentTools.selectDecoder(headers, DEFAULT);
			defaultType = true;
		} else {
			entity.setContentType(contentType);
			decoder = HttpContentTools.selectDecoder(contentType, DEFAULT);
		}
		// The octet-stream decoder is passed as the fallback. This is reached only when selection
		// still yields null.
		if (decoder == null) {
			throw new IOException("no decoder for content type '" + contentType + "'");
		} else {
			Log.debug("SIF decode using {}", decoder);
		}
		Object decoded = decoder.decode(headers, entity);
		// This applies only to header-selected decoders: an empty locator means no body, so
		// "_content" stays unset. With an explicit "_contentType", even an empty result is stored.
		if (defaultType && decoded instanceof ILocator && ((ILocator) decoded).getLength() == 0L) {
			// apparently no body - 0 length
			return;
		}
		message.getArgs().put(ARG_CONTENT, decoded);
	}
}
