/*
 * Event for the generic TCP listener. It hands request and response creation to the listener's
 * protocol handler, so the handler configured on the listener decides how the stream is framed.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.kernel.ULSListener;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPEvent;

public class TCPEvent extends ULSTCPEvent {

	public TCPEvent(ULSListener eventSource, SocketConnection connection) {
		super(eventSource, connection);
		created();
	}

	@Override
	protected ULSServletRequest createRequest() {
		// getProtocolHandler substitutes a default handler when none is set, so the handler here
		// is never null.
		return getEventSource().getProtocolHandler().createRequest(this);
	}

	@Override
	protected ULSServletResponse createResponse() {
		return getEventSource().getProtocolHandler().createResponse(this);
	}

	protected String createURI() {
		if (getURIPrefix().length() == 0) {
			return "/";
		}
		return getURIPrefix();
	}

	@Override
	protected TCPListener getEventSource() {
		return (TCPListener) super.getEventSource();
	}

	public String getRequestedSessionId() {
		return getEventSource().getSessionId();
	}

}
