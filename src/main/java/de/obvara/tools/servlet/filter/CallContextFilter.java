package de.obvara.tools.servlet.filter;

import de.obvara.tools.attachment.AttachmentTools;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Gives each request its own call context on the handling thread: a new, empty set of
 * attachments, which ends with the request, so nothing is carried over from an earlier request
 * on the same pooled thread.
 */
public class CallContextFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		AttachmentTools.attach();
		try {
			chain.doFilter(request, response);
		} finally {
			AttachmentTools.detach();
		}
	}
}
