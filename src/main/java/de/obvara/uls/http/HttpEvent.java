/*
 * Represents one HTTP socket connection as an event, and supplies the request and response objects
 * for it: a BasicHttpServletRequest and a plain HttpServletResponse, both tied to this event.
 */
package de.obvara.uls.http;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.kernel.ULSListener;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPEvent;

/**
 * An http socket connection represented as an event.
 * 
 */
public class HttpEvent extends ULSTCPEvent {

	public HttpEvent(ULSListener eventSource, SocketConnection c) {
		super(eventSource, c);
		// Runs only after the superclass constructor has stored the listener and connection.
		created();
	}

	@Override
	protected ULSServletRequest createRequest() {
		return new BasicHttpServletRequest(this);
	}

	@Override
	protected ULSServletResponse createResponse() {
		return new HttpServletResponse(this);
	}

}
