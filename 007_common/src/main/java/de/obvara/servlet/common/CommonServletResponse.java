package de.obvara.servlet.common;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The response as the servlets of this framework see it. It remembers whether the output stream
 * or writer has been requested, that is whether someone has taken over the reply.
 */
public class CommonServletResponse extends HttpServletResponseWrapper {

	/**
	 * Set as soon as getOutputStream or getWriter is called, even if nothing has been written yet.
	 */
	private boolean replied = false;

	public CommonServletResponse(HttpServletResponse response) {
		super(response);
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
}
