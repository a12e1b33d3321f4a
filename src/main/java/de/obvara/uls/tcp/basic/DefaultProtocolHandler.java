package de.obvara.uls.tcp.basic;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;

/**
 * No framing: the bytes read from the connection are the request body (octet-stream) and the
 * response body is written back as it is.
 */
public class DefaultProtocolHandler implements ITCPProtocolHandler {

	@Override
	public ULSServletRequest createRequest(TCPEvent event) {
		return new DefaultTCPServletRequest(event);
	}

	@Override
	public ULSServletResponse createResponse(TCPEvent event) {
		return new DefaultTCPServletResponse(event);
	}
}
