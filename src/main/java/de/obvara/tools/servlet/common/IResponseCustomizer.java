package de.obvara.tools.servlet.common;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A result that sets up the response itself (status, headers) before it is sent.
 */
public interface IResponseCustomizer {

	void customize(HttpServletResponse response);
}
