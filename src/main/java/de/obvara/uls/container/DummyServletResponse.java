/*
 * Response tied to a ULSEvent whose createRawStream returns a new NullOutputStream on each call.
 */
package de.obvara.uls.container;

import de.obvara.tools.stream.NullOutputStream;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;
import java.io.OutputStream;

public class DummyServletResponse extends ULSServletResponse {

	public DummyServletResponse(ULSEvent cause) {
		super(cause);
	}

	@Override
	protected OutputStream createRawStream() throws IOException {
		return new NullOutputStream();
	}

}
