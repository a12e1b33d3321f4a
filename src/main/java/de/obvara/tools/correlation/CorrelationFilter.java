package de.obvara.tools.correlation;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.MDC;

/**
 * Gives each request a correlation id: the one the client sends in the header X-Correlation-ID,
 * else a new one. The id is sent back in the same response header and is in the logging MDC
 * (key "correlationId") while the request is handled.
 */
public class CorrelationFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	private static final String HEADER = "X-Correlation-ID"; //$NON-NLS-1$

	private static final String MDC_KEY = "correlationId"; //$NON-NLS-1$

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String id = request.getHeader(HEADER);
		if (id == null || id.isBlank()) {
			id = UUID.randomUUID().toString();
		}
		response.setHeader(HEADER, id);
		MDC.put(MDC_KEY, id);
		try {
			chain.doFilter(request, response);
		} finally {
			MDC.remove(MDC_KEY);
		}
	}
}
