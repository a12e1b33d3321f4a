package de.obvara.tools.servlet.filter;

import de.obvara.tools.nls.NlsContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Selects the language of a request: the locale the client prefers (header Accept-Language, else
 * the server's default) is the NLS locale while the request is handled.
 */
public class LanguageFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		NlsContext.get().pushLocale(request.getLocale());
		try {
			chain.doFilter(request, response);
		} finally {
			NlsContext.get().popLocale();
		}
	}
}
