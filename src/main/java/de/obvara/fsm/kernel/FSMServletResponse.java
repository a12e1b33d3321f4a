package de.obvara.fsm.kernel;

import de.obvara.tools.stream.NullOutputStream;
import de.obvara.uls.http.HttpServletResponse;
import de.obvara.uls.kernel.ULSEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A (sub)class of {@link HttpServletResponse} that is used to adopt the
 * {@link HttpServletResponse} to the processing of a {@link FSMFileFoundEvent}.
 */
public class FSMServletResponse extends HttpServletResponse {

	/**
	 * Create a response handler for the {@link ULSEvent} cause.
	 * 
	 * @param cause
	 *            The cause of the request.
	 */
	public FSMServletResponse(ULSEvent cause) {
		super(cause);
	}

	/**
	 * Error output is dropped here; it is not written into the response file.
	 */
	protected void createDefaultErrorPage() {
		// there is no client to transfer an error page to
	}

	/**
	 * NOP here.
	 */
	protected void basicWriteHeader() throws IOException {
		// do nothing here
	}

	/**
	 * Create an outputstream that writes to the response file of the
	 * associated event, or discards all data if there is none.
	 * 
	 */
	protected OutputStream createRawStream() throws IOException {
		File tempFile = getFileFoundEvent().getResponseFile();
		// Without a response file, all servlet output is discarded. An existing response file is
		// overwritten, not appended to.
		if (tempFile != null) {
			return new FileOutputStream(tempFile);
		} else {
			return new NullOutputStream();
		}
	}

	public FSMFileFoundEvent getFileFoundEvent() {
		return (FSMFileFoundEvent) getEvent();
	}

	/**
	 * Errors are not turned into a reply because no client receives one.
	 */
	protected void handleErrorReply(Throwable e) {
		// do nothing here
	}

}
