package de.obvara.uls.container;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers writes up to the response buffer size. The first flush of this buffer commits the
 * response, so headers are fixed before any body byte reaches the underlying stream.
 */
public class ULSServletOutputStreamWrapper extends ServletOutputStream {

	protected int bufferCount = 0;

	private OutputStream out;

	private ULSServletResponse response;

	private byte[] buffer;

	private boolean closed = false;

	/**
	 * The buffer size is taken from the response.
	 *
	 * @param newOut
	 * @param response
	 */
	public ULSServletOutputStreamWrapper(OutputStream newOut, ULSServletResponse response) {
		super();
		// A BufferedOutputStream sits under this class's own buffer, so bytes are only forced to
		// newOut by flush().
		setOut(new BufferedOutputStream(newOut));
		setResponse(response);
	}

	@Override
	public void close() throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed"); //$NON-NLS-1$
		}
		flush();
		// Closing does not close the underlying stream, and a second close throws.
		setClosed(true);
	}

	@Override
	public synchronized void flush() throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed"); //$NON-NLS-1$
		}
		flushBuffer();
		out.flush();
	}

	/**
	 * The response is committed even when nothing is buffered, so an empty flush still fixes the
	 * headers.
	 */
	protected void flushBuffer() throws IOException {
		// commit the current header -- that means that the header will not be
		// changeable after this method.
		//
		getResponse().commit();
		if (bufferCount > 0) {
			getOut().write(buffer, 0, bufferCount);
			bufferCount = 0;
		}
	}

	protected byte[] getBuffer() {
		return buffer;
	}

	protected OutputStream getOut() {
		return out;
	}

	public ULSServletResponse getResponse() {
		return response;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isReady() {
		return !isClosed();
	}

	protected void resetBuffer() {
		bufferCount = 0;
	}

	private void setBuffer(byte[] newBuffer) {
		buffer = newBuffer;
		bufferCount = 0;
	}

	protected void setBufferSize(int size) {
		if (bufferCount != 0) {
			throw new IllegalStateException("buffer size can not be changed"); // $NON-NLS-1$
		}
		// The buffer only grows. Asking for a smaller size keeps the larger array, and the size
		// cannot change while bytes are pending.
		if (buffer == null || size > buffer.length) {
			setBuffer(new byte[size]);
		}
	}

	private void setClosed(boolean newClosed) {
		closed = newClosed;
	}

	private void setOut(OutputStream newOut) {
		out = newOut;
	}

	private void setResponse(ULSServletResponse newResponse) {
		response = newResponse;
		setBufferSize(response.getBufferSize());
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed"); //$NON-NLS-1$
		}
		// Writes as large as the buffer bypass it. Pending bytes go out first to keep the order;
		// for example, with a 1024 buffer, a 1024-byte write flushes and then writes directly.
		if (len >= buffer.length) {
			// if the content to write is longer than our buffer -> write
			// directly
			//
			flushBuffer();
			out.write(b, off, len);
			return;
		}

		// may the source buffer be merged with ours -> ok, otherwise flush ours
		// first.
		//
		if (len > buffer.length - bufferCount) {
			flushBuffer();
		}
		System.arraycopy(b, off, buffer, bufferCount, len);
		bufferCount += len;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (isClosed()) {
			throw new IOException("stream closed"); //$NON-NLS-1$
		}
		if (bufferCount >= buffer.length) {
			flushBuffer();
		}
		buffer[bufferCount++] = (byte) b;
	}

}
