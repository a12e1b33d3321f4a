package de.obvara.uls.http;

import java.io.IOException;

/**
 * A support implementation of {@link HttpServletRequest}.
 */
public class BasicHttpServletRequest extends HttpServletRequest {

	/**
	 * The attribute name used for providing a file for the whole HTTP data
	 * processing.
	 */
	public static final String ATTRIBUTE_WORKFILE = "de.obvara.fsm.workfile";

	/**
	 * Create an HttpServletRequest.
	 * 
	 * @param event
	 */
	public BasicHttpServletRequest(HttpEvent event) {
		super(event);
	}

	/**
	 * Without a content-length header an HTTP request has no body, so its stream ends at once
	 * instead of waiting for the client to close.
	 */
	@Override
	public int getContentLength() {
		return Math.max(super.getContentLength(), 0);
	}

	protected HttpEvent getHttpEvent() {
		return (HttpEvent) getEvent();
	}

	/**
	 * Prepare the header information for this instance.
	 * 
	 * @throws IOException
	 * 
	 */
	@Override
	protected HttpRequestHeader prepareHeaderInformation() throws IOException {
		HttpRequestHeader header = super.prepareHeaderInformation();
		// set the base path of this web server if any
		String uriPrefix = getHttpEvent().getURIPrefix();
		header.prefixURI(uriPrefix);
		return header;
	}

}
