/*
 * Times each request around the filter chain and logs it in finally, so requests whose chain
 * throws are logged as well, with the status set so far.
 */
package de.obvara.tools.servlet.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs one line per request, when it is done: client address, request line, status and the time
 * taken.
 */
public class AccessLogFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(AccessLogFilter.class);

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		long start = System.currentTimeMillis();
		try {
			chain.doFilter(request, response);
		} finally {
			String query = request.getQueryString();
			// The query gets a leading "?" only when present, e.g. "GET /a?x=1 HTTP/1.1"; the time
			// is wall-clock milliseconds from before the chain to after it.
			log.info("{} \"{} {}{} {}\" {} {}ms", request.getRemoteAddr(), request.getMethod(),
					request.getRequestURI(), query == null ? "" : "?" + query,
					request.getProtocol(), response.getStatus(),
					System.currentTimeMillis() - start);
		}
	}
}
