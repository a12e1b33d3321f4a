package de.obvara.uls.tcp.basic;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;

/**
 * Frames the requests and responses of a {@link TCPListener}'s connections. Implementations are
 * created by class name, so they need a public constructor without arguments.
 */
public interface ITCPProtocolHandler {

	ULSServletRequest createRequest(TCPEvent event);

	ULSServletResponse createResponse(TCPEvent event);
}
