/*
 * Default request for the generic TCP listener. It builds a synthetic POST header with the event's
 * URI, then lets readPreamble consume any framing bytes and set the content headers; protocol
 * handlers override that hook.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.uls.http.HttpRequestHeader;
import de.obvara.uls.http.HttpServletRequest;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;
import java.io.InputStream;

public class DefaultTCPServletRequest extends HttpServletRequest {

	public DefaultTCPServletRequest(ULSEvent event) {
		super(event);
	}

	public String getArchiveFileName() {
		return "tcp.archive";
	}

	@Override
	public TCPEvent getEvent() {
		return (TCPEvent) super.getEvent();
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
		readPreamble(getRawInput(), header);
		return header;
	}

	/**
	 * The default reads no bytes and treats the whole event length as an octet-stream body;
	 * overrides must leave the stream at the start of the body.
	 */
	protected void readPreamble(InputStream in, HttpRequestHeader header)
			throws IOException {
		header.putHeader("Content-Type", "application/octet-stream");
		header.putIntHeader("content-length", getEvent()
				.getEventLength());
	}

}
