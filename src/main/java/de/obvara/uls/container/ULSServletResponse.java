/*
 * Abstract servlet response that builds its output chain lazily: a subclass supplies the raw
 * stream through createRawStream, getRawStream caches it, getOutputStream wraps it in a buffering
 * ULSServletOutputStreamWrapper, and getWriter puts a PrintWriter over that same wrapper. The
 * wrapper calls commit on every buffer flush, and commit runs basicCommit only while the flag is
 * clear, so content type, length and locale stop changing from the first flush on. resetBuffer and
 * prepareRetry drop the cached writer, wrapper and raw stream so the next access rebuilds them.
 * terminate commits, then flushes and closes writer, wrapper and raw stream in that order.
 */
package de.obvara.uls.container;

import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSResponse;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

public abstract class ULSServletResponse extends ULSResponse implements
		ServletResponse {

	private Locale locale = Locale.getDefault();

	private OutputStream rawStream;

	private PrintWriter writer;

	private String characterEncoding;

	private String contentType = null;

	private ULSServletContext servletContext;

	private ULSServletOutputStreamWrapper wrappedStream;

	private ULSServletRequest request;

	private boolean committed = false;

	/**
	 * Default size, read once by the wrapper constructor through getBufferSize.
	 */
	private int bufferSize = 1024;

	private long contentLength = 0;

	public ULSServletResponse(ULSEvent event) {
		super(event);
	}

	/**
	 * Here it only sets the flag; commit calls it at most once while the flag stays set.
	 */
	protected void basicCommit() throws IOException {
		setCommitted(true);
	}

	protected ULSServletOutputStreamWrapper basicGetWrappedStream() {
		return wrappedStream;
	}

	/**
	 * Ensure response is committed
	 *
	 * @throws IOException
	 */
	protected final void commit() throws IOException {
		if (!isCommitted()) {
			basicCommit();
		}
	}

	protected abstract OutputStream createRawStream() throws IOException;

	protected ULSServletOutputStreamWrapper createWrappedStream()
			throws IOException {
		return new ULSServletOutputStreamWrapper(
				getRawStream(), this);
	}

	protected PrintWriter createWriter() throws IOException {
		return new PrintWriter(new OutputStreamWriter(
				getOutputStream(), getCharacterEncoding()));
	}

	public void flushBuffer() throws IOException {
		commit();
		if (basicGetWrappedStream() != null) {
			basicGetWrappedStream().flush();
		}
	}

	public PrintWriter getBasicWriter() {
		return writer;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public String getCharacterEncoding() {
		if (characterEncoding == null) {
			// Not stored, so a later setCharacterEncoding still applies to a writer created
			// afterwards.
			return System.getProperty("file.encoding");
		}
		return characterEncoding;
	}

	public long getContentLength() {
		return contentLength;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Creating a writer also creates the wrapper, since createWriter goes through this method.
		if (getBasicWriter() != null) {
			throw new IllegalStateException("writer already requested");
		}
		if (wrappedStream == null) {
			wrappedStream = createWrappedStream();
		}
		return wrappedStream;
	}

	/**
	 * @return The related raw output stream.
	 * @throws IOException
	 */
	protected OutputStream getRawStream() throws IOException {
		if (rawStream == null) {
			rawStream = createRawStream();
		}
		return rawStream;
	}

	/**
	 * @return the related request instance
	 */
	protected ULSServletRequest getRequest() {
		return request;
	}

	/**
	 * @return the servletContext
	 */
	public ULSServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// This early return has to come before the wrapper check, because building the writer
		// already set wrappedStream.
		if (writer != null) {
			return writer;
		}
		if (basicGetWrappedStream() != null) {
			throw new IllegalStateException(
					"servlet output stream already requested");
		}
		if (writer == null) {
			writer = createWriter();
		}
		return writer;
	}

	/**
	 * @return true if the response is already commited
	 */
	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Prepare this instance to get used from scratch for a retry.
	 */
	public void prepareRetry() {
		// Unlike reset, it neither checks nor clears the committed flag.
		setContentLength(0);
		setContentType(null);
		wrappedStream = null;
		writer = null;
		rawStream = null;
	}

	@Override
	public void reset() {
		if (isCommitted()) {
			throw new IllegalStateException("response already commited");
		}
		setContentLength(0);
		setContentType(null);
		resetBuffer();
	}

	@Override
	public void resetBuffer() {
		if (isCommitted()) {
			throw new IllegalStateException("response already commited");
		}
		// Buffered bytes are dropped, and the raw stream is released without being closed.
		if (basicGetWrappedStream() != null) {
			basicGetWrappedStream().resetBuffer();
		}
		wrappedStream = null;
		writer = null;
		rawStream = null;
	}

	@Override
	public void setBufferSize(int size) {
		if (isCommitted()) {
			throw new IllegalStateException("response already commited");
		}
		if (basicGetWrappedStream() != null) {
			// The wrapper throws IllegalStateException if it holds bytes, and it only grows its
			// array: with 1024 bytes, a call with 512 keeps the 1024 array while bufferSize
			// becomes 512.
			basicGetWrappedStream().setBufferSize(size);
		}
		bufferSize = size;
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		this.characterEncoding = encoding;
	}

	/**
	 * @param committed
	 *            the committed to set
	 */
	private void setCommitted(boolean committed) {
		this.committed = committed;
	}

	@Override
	public void setContentLength(int l) {
		setContentLengthLong(l);
	}

	public void setContentLengthLong(long l) {
		// After commit, this setter and the content type and locale setters ignore the call
		// silently, whereas reset and resetBuffer throw.
		if (isCommitted()) {
			return;
		}
		this.contentLength = l;
	}

	@Override
	public void setContentType(String type) {
		if (isCommitted()) {
			return;
		}
		this.contentType = type;
	}

	@Override
	public void setLocale(Locale l) {
		if (isCommitted()) {
			return;
		}
		this.locale = l;
	}

	/**
	 * Sets the request.
	 *
	 * @param request
	 */
	protected void setRequest(ULSServletRequest request) {
		this.request = request;
	}

	/**
	 * @param servletContext
	 *            the servletContext to set
	 */
	public void setServletContext(ULSServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public void terminate() {
		super.terminate();
		try {
			// Commits even when nothing was written, so basicCommit runs for empty responses too.
			commit();
		} catch (IOException e) {
			// do nothing
		}
		if (getBasicWriter() != null) {
			// Flushing first pushes characters held by the encoder into the wrapper. Closing the
			// writer also closes the wrapper, so the wrapper's flush and close below then throw
			// "stream closed", which the empty catches absorb.
			getBasicWriter().flush();
			getBasicWriter().close();
		}
		if (basicGetWrappedStream() != null) {
			try {
				basicGetWrappedStream().flush();
			} catch (IOException e) {
				// do nothing
			}
			try {
				basicGetWrappedStream().close();
			} catch (IOException e) {
				// do nothing
			}
		}
		if (rawStream != null) {
			try {
				rawStream.flush();
			} catch (IOException e) {
				// do nothing
			}
			try {
				// The raw stream is closed only here; the wrapper's close just flushes and marks
				// itself closed.
				rawStream.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

}
