package de.obvara.uls.http;

import de.obvara.tools.stream.NullOutputStream;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HttpServletResponse that writes all output to a {@link NullOutputStream}
 */
public class DummyHttpServletResponse extends HttpServletResponse {

	public DummyHttpServletResponse(ULSEvent cause) {
		super(cause);
	}

	/**
	 * Return a stream that discards all output.
	 * 
	 */
	protected OutputStream createRawStream() throws IOException {
		return new NullOutputStream();
	}

}
