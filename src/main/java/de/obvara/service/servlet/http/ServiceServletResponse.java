/*
 * Wraps an HTTP response to record the last content type set and whether the output stream or
 * writer was ever requested. Callers can check isReplied to learn whether something may already
 * have written the body.
 */
package de.obvara.service.servlet.http;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Response wrapper that remembers the content type set and whether the
 * output stream or writer has been requested.
 * 
 *
 */
public class ServiceServletResponse extends HttpServletResponseWrapper {

	private String contentType;

	/**
	 * Set by either output accessor even if nothing is written afterwards.
	 */
	private boolean replied = false;

	public ServiceServletResponse(HttpServletResponse response) {
		super(response);
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		replied = true;
		return super.getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		replied = true;
		return super.getWriter();
	}

	public boolean isReplied() {
		return replied;
	}

	@Override
	public void setContentType(String type) {
		super.setContentType(type);
		// Only values passed through this wrapper are recorded; a content type set on the wrapped
		// response directly is not seen by getContentType.
		this.contentType = type;
	}
}
