/*
 * Turns one accepted connection of the port-9100 listener into an event whose request, response,
 * URI and session ID all come from that listener.
 */
package de.obvara.uls.p9100.kernel;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.http.DummyHttpServletResponse;
import de.obvara.uls.kernel.ULSListener;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPEvent;

public class P9100Event extends ULSTCPEvent {

	public P9100Event(ULSListener eventSource, SocketConnection connection) {
		super(eventSource, connection);
		// created() runs only after the base constructor has stored the event source and the
		// connection.
		created();
	}

	@Override
	protected ULSServletRequest createRequest() {
		return new P9100ServletRequest(this);
	}

	@Override
	protected ULSServletResponse createResponse() {
		return new DummyHttpServletResponse(this);
	}

	protected String createURI() {
		// An empty prefix becomes the root path "/"; any other prefix is used unchanged as the
		// request URI.
		if (getURIPrefix().length() == 0) {
			return "/";
		}
		return getURIPrefix();
	}

	@Override
	protected P9100Listener getEventSource() {
		return (P9100Listener) super.getEventSource();
	}

	/**
	 * Reads the listener's current ID, which changes only when the listener starts or setSessionId
	 * is called.
	 */
	public String getRequestedSessionId() {
		return getEventSource().getSessionId();
	}

}
