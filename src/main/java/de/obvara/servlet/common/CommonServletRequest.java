package de.obvara.servlet.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the servlets of this framework see it.
 */
public class CommonServletRequest extends HttpServletRequestWrapper {

	public CommonServletRequest(HttpServletRequest request) {
		super(request);
	}
}
