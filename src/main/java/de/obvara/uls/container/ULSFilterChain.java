/*
 * One link of a filter chain: doFilter hands the request to its config's service along with the
 * next link, which a filter config passes on to its filter. A link whose next was never set passes
 * null.
 */
package de.obvara.uls.container;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class ULSFilterChain implements FilterChain {

	private final ULSAbstractConfig config;

	private FilterChain next;

	public ULSFilterChain(ULSAbstractConfig config) {
		super();
		this.config = config;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		config.service(request, response, getNext());
	}

	public ULSAbstractConfig getConfig() {
		return config;
	}

	public FilterChain getNext() {
		return next;
	}

	public void setNext(FilterChain next) {
		this.next = next;
	}

}
