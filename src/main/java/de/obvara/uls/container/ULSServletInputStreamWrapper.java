/*
 * Limits reading from an underlying request stream to the request's content length, counting bytes
 * down in the available field. The count starts at getContentLength. Once it reaches 0 both read
 * methods return -1, and isFinished becomes true. Closing only marks this wrapper as closed and
 * does not close the underlying stream. Any later read or second close throws IOException.
 */
package de.obvara.uls.container;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ULSServletInputStreamWrapper extends ServletInputStream {

	private int available = -1;
	private InputStream in;
	private ULSServletRequest request;
	private boolean closed = false;

	public ULSServletInputStreamWrapper(InputStream in, ULSServletRequest request) {
		super();
		setIn(in);
		setRequest(request);
		setAvailable(request.getContentLength());
	}

	@Override
	public int available() {
		return available;
	}

	@Override
	public void close() throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed");
		}
		setClosed(true);
	}

	protected InputStream getIn() {
		return in;
	}

	public ULSServletRequest getRequest() {
		return request;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isFinished() {
		return isClosed() || (available == 0);
	}

	@Override
	public boolean isReady() {
		return !isClosed();
	}

	@Override
	public int read() throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed");
		}
		if (available == 0) {
			return -1;
		}
		available--;
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed");
		}
		if (available == 0) {
			return -1;
		}
		// Reads are capped only for a positive count. Example: with 10 bytes left, read(b, 0, 64)
		// asks for only 10, and the next call returns -1.
		if ((available > 0) && (available < len)) {
			len = available;
		}
		// The underlying stream may return fewer bytes than asked for, so the count drops by the
		// actual number read.
		int read = in.read(b, off, len);
		// At the end of the underlying stream the budget counts as used up.
		if (read < 0) {
			available = 0;
		} else {
			available -= read;
		}
		return read;
	}

	protected void setAvailable(int newAvailable) {
		available = newAvailable;
	}

	protected void setClosed(boolean newClosed) {
		closed = newClosed;
	}

	private void setIn(InputStream newIn) {
		in = newIn;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
	}

	private void setRequest(ULSServletRequest newRequest) {
		request = newRequest;
	}
}
