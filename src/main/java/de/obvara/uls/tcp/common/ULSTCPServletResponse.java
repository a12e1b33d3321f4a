/*
 * Sends response bytes straight to the output of the socket connection carried by the causing
 * event, so that event must be a ULSTCPEvent or getConnection fails with a cast error.
 */
package de.obvara.uls.tcp.common;

import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ULSTCPServletResponse extends ULSServletResponse {

	public ULSTCPServletResponse(ULSEvent cause) {
		super(cause);
	}

	@Override
	protected OutputStream createRawStream() throws IOException {
		return getConnection().getOutput();
	}

	public SocketConnection getConnection() {
		return ((ULSTCPEvent) getEvent()).getConnection();
	}

}
