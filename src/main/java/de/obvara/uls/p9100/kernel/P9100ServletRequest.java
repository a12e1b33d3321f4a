/*
 * Builds an HTTP-style header for a port-9100 connection, which carries no header of its own, so
 * the servlet layer can treat the raw stream as a POST body.
 */
package de.obvara.uls.p9100.kernel;

import de.obvara.uls.http.HttpRequestHeader;
import de.obvara.uls.http.HttpServletRequest;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;

public class P9100ServletRequest extends HttpServletRequest {

	public P9100ServletRequest(ULSEvent event) {
		super(event);
	}

	public String getArchiveFileName() {
		return "p9100.archive";
	}

	@Override
	public P9100Event getEvent() {
		return (P9100Event) super.getEvent();
	}

	public String getRequestedSessionId() {
		return getEvent().getRequestedSessionId();
	}

	protected HttpRequestHeader prepareHeaderInformation() throws IOException {
		HttpRequestHeader header = new HttpRequestHeader();
		header.setMethod("POST");
		String uri = getEvent().createURI();
		header.setRequestURL(uri);
		header.setVersion("HTTP/1.0");
		// The whole event length is taken as the body, since nothing is read from the stream
		// before it.
		header.putIntHeader("content-length", getEvent()
				.getEventLength());
		return header;
	}

}
