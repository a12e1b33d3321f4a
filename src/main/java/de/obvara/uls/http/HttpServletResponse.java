/*
 * Builds an HTTP response on top of the TCP servlet response, keeping the status, message, version
 * and headers in an HttpResponseHeader until commit. The constructor fills in defaults, and the
 * header and error methods change that header only while the response is uncommitted. On commit,
 * basicCommit writes the header to the raw stream before the superclass commit runs. Errors pass
 * through handleError, which resets the response and records an error status. When no wrapped
 * stream exists, terminate writes a plain-text error body.
 */
package de.obvara.uls.http;

import de.obvara.uls.container.ULSException;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.tcp.common.ULSTCPServletResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

public class HttpServletResponse extends ULSTCPServletResponse implements jakarta.servlet.http.HttpServletResponse {

	/**
	 * Shared by every header, status and version method, and written out once by basicWriteHeader.
	 */
	private HttpResponseHeader header = new HttpResponseHeader();

	public HttpServletResponse(ULSEvent cause) {
		super(cause);
		// The defaults go through the normal setters, so the status reaches the event as well as
		// the header.
		setDefaultHeaderInfo();
	}

	@Override
	public void addCookie(final Cookie cookie) {
		// Builds one Set-Cookie value and adds attributes only when set. For example, name id,
		// value 7, max age 60 and path / give id=7;Max-Age=60;Path=/;Version=0, because Version is
		// always appended.
		StringBuffer sb = new StringBuffer();
		sb.append(cookie.getName());
		sb.append("=");
		sb.append(cookie.getValue());
		if (cookie.getComment() != null) {
			sb.append(";");
			sb.append("Comment");
			sb.append("=");
			sb.append(cookie.getComment());
		}
		if (cookie.getDomain() != null) {
			sb.append(";");
			sb.append("Domain");
			sb.append("=");
			sb.append(cookie.getDomain());
		}
		if (cookie.getMaxAge() != -1) {
			sb.append(";");
			sb.append("Max-Age");
			sb.append("=");
			sb.append(cookie.getMaxAge());
		}
		if (cookie.getPath() != null) {
			sb.append(";");
			sb.append("Path");
			sb.append("=");
			sb.append(cookie.getPath());
		}
		if (cookie.getSecure()) {
			sb.append(";");
			sb.append("Secure");
		}
		sb.append(";");
		sb.append("Version");
		sb.append("=");
		sb.append(String.valueOf(cookie.getVersion()));
		// Goes through addHeader, so a cookie added after commit is silently dropped.
		addHeader("Set-Cookie", sb.toString());
	}

	@Override
	public void addDateHeader(final String key, final long value) {
		if (isCommitted()) {
			return;
		}
		getHeader().addDateHeader(key, value);
	}

	@Override
	public void addHeader(final String key, final String value) {
		if (isCommitted()) {
			return;
		}
		getHeader().addHeader(key, value);
	}

	@Override
	public void addIntHeader(final String key, final int value) {
		if (isCommitted()) {
			return;
		}
		getHeader().addIntHeader(key, value);
	}

	/**
	 * Write the http response header to the network and commit flush the
	 * response stream.<br>
	 * Also mark the response as committed to prevent further changing of the
	 * header data.
	 * 
	 * @throws IOException
	 */
	@Override
	protected void basicCommit() throws IOException {
		// Order matters: the header reaches the raw stream before the superclass commit, so it
		// comes ahead of body data.
		basicWriteHeader();
		super.basicCommit();
	}

	protected void basicWriteHeader() throws IOException {
		// Writes to the raw stream rather than through getWriter, and the flush pushes the header
		// text out immediately.
		PrintWriter writer = new PrintWriter(getRawStream());
		getHeader().sendHeader(writer);
		writer.flush();
	}

	@Override
	public boolean containsHeader(final String name) {
		return getHeader().contains(name);
	}

	protected void createDefaultErrorPage() {
		try {
			// The body becomes status, dash, message; status 500 with message m gives 500-m. Any
			// failure is swallowed so that terminate can still finish.
			setContentType("text/plain");
			PrintWriter writer = getWriter();
			writer.print(getStatus());
			writer.print("-");
			writer.print(getStatusMsg());
		} catch (Exception e) {
		}
	}

	@Override
	public String encodeRedirectURL(final String url) {
		return url;
	}

	@Override
	public String encodeURL(final String url) {
		return url;
	}

	protected HttpResponseHeader getHeader() {
		return header;
	}

	@Override
	public String getHeader(final String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}

	@Override
	public Collection<String> getHeaders(final String name) {
		return null;
	}

	public int getStatus() {
		return getHeader().getStatus();
	}

	protected String getStatusMsg() {
		return getHeader().getStatusMsg();
	}

	@Override
	public void handleError(final Throwable e) {
		super.handleError(e);
		handleErrorReply(e);
	}

	/**
	 * Nothing is changed once committed. A ULSException supplies its own status code. Other errors
	 * become 500 with the message of the ServletException root cause, or of the error itself when
	 * there is none. Only the 500 path calls flushBuffer.
	 */
	protected void handleErrorReply(final Throwable e) {
		if (isCommitted()) {
			return;
		}
		// Clears the body and header state so the error reply starts from scratch.
		reset();
		try {
			if (e instanceof ULSException) {
				sendError(((ULSException) e).getErrorCode(), e.getMessage());
			} else {
				Throwable cause = e;
				if (e instanceof ServletException) {
					cause = ((ServletException) e).getRootCause();
					if (cause == null) {
						cause = e;
					}
				}
				sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.getMessage());
				flushBuffer();
			}
		} catch (IOException e1) {
			/**
			 * ignore this error
			 */
		}
	}

	@Override
	public void prepareRetry() {
		super.prepareRetry();
		getHeader().reset();
	}

	@Override
	public void reset() {
		super.reset();
		getHeader().reset();
	}

	public void sendError(final int status) throws IOException {
		sendError(status, HttpResponseHeader.getStatusMessage(status));
	}

	@Override
	public void sendError(final int status, final String msg) throws IOException {
		if (isCommitted()) {
			return;
		}
		setStatus(status, msg);
		// Discards any buffered body; terminate later supplies a default page when the status is
		// 400 or above.
		resetBuffer();
	}

	@Override
	public void sendRedirect(final String location) throws IOException {
		if (isCommitted()) {
			throw new IllegalStateException("response already committed");
		}
		resetBuffer();
		setStatus(HttpServletResponse.SC_FOUND);
		setHeader("location", location);
	}

	@Override
	public void setContentLength(final int length) {
		if (isCommitted()) {
			return;
		}
		super.setContentLength(length);
		// Also mirrors the length into the content-length header, alongside the superclass
		// handling.
		setIntHeader("content-length", length);
	}

	@Override
	public void setContentType(final String type) {
		if (isCommitted()) {
			return;
		}
		super.setContentType(type);
		setHeader("Content-Type", type);
	}

	@Override
	public void setDateHeader(final String name, final long value) {
		if (isCommitted()) {
			return;
		}
		getHeader().putDateHeader(name, value);
	}

	protected void setDefaultHeaderInfo() {
		// default response header
		setDateHeader("date", System.currentTimeMillis());
		setHeader("server", "ULS by obvara");
		setHeader("Content-Type", "text/plain");
		setVersion("HTTP/1.0");
		// assume innocence
		setStatus(HttpServletResponse.SC_OK);
	}

	@Override
	public void setHeader(final String name, final String value) {
		if (isCommitted()) {
			return;
		}
		getHeader().putHeader(name, value);
	}

	@Override
	public void setIntHeader(final String name, final int value) {
		if (isCommitted()) {
			return;
		}
		getHeader().putIntHeader(name, value);
	}

	/**
	 * Set the status of this response.
	 *
	 * @param s
	 */
	@Override
	public void setStatus(final int s) {
		setStatus(s, HttpResponseHeader.getStatusMessage(s));
	}

	/**
	 * Set the status of this response.
	 *
	 * @param status
	 * @param msg
	 */
	public void setStatus(final int status, final String msg) {
		// Sets the status on both the event and the header; unlike the header setters, this has no
		// commit check.
		getEvent().setStatus(status);
		getHeader().setStatus(status);
		getHeader().setStatusMsg(msg);
	}

	protected void setVersion(final String newVersion) {
		getHeader().setVersion(newVersion);
	}

	/**
	 * A {@link de.obvara.uls.http.HttpServletResponse} may create a default response body for error cases if none
	 * was created already.
	 *
	 * @see de.obvara.uls.tcp.common.ULSTCPServletResponse#terminate()
	 */
	@Override
	public void terminate() {
		// For example, after sendError(404) with no wrapped stream the default page is created,
		// while a 302 from sendRedirect gets none because 302 is below SC_BAD_REQUEST (400).
		if (!isCommitted() && (basicGetWrappedStream() == null) && (getStatus() >= SC_BAD_REQUEST)) {
			createDefaultErrorPage();
		}
		super.terminate();
	}
}
