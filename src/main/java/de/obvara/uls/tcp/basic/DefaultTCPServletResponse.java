/*
 * Response that writes no HTTP status or headers: basicWriteHeader only calls the preamble hook,
 * which writes nothing by default, so the body goes out raw.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.uls.http.HttpServletResponse;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;
import java.io.OutputStream;

public class DefaultTCPServletResponse extends HttpServletResponse {

	public DefaultTCPServletResponse(ULSEvent cause) {
		super(cause);
	}

	protected void basicWriteHeader() throws IOException {
		basicWritePreamble(getRawStream());
	}

	protected void basicWritePreamble(OutputStream os) throws IOException {
	}

}
