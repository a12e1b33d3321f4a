/*
 * Handler for the generic TCP listener that reuses the default request, only renaming its archive
 * file, and answers with a DummyHttpServletResponse.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.http.DummyHttpServletResponse;

public class P9100ProtocolHandler implements ITCPProtocolHandler {

	@Override
	public ULSServletRequest createRequest(TCPEvent event) {
		return new DefaultTCPServletRequest(event) {

			@Override
			public String getArchiveFileName() {
				return "p9100.archive";
			}

		};
	}

	@Override
	public ULSServletResponse createResponse(TCPEvent event) {
		return new DummyHttpServletResponse(event);
	}

}
