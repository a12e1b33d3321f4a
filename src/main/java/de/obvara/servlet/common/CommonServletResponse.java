package de.obvara.servlet.common;

import de.obvara.service.servlet.http.ServiceServletResponse;

import jakarta.servlet.http.HttpServletResponse;

/**
 * The response as the servlets of this framework see it: a {@link ServiceServletResponse}, which
 * remembers whether someone has taken over the reply.
 */
public class CommonServletResponse extends ServiceServletResponse {

	public CommonServletResponse(HttpServletResponse response) {
		super(response);
	}
}
