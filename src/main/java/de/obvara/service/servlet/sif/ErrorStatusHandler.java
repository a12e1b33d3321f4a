package de.obvara.service.servlet.sif;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Marks the error reply with HTTP status 500, before its headers are written.
 */
public class ErrorStatusHandler extends CommonMessageHandler {

	@Override
	public void handle(IMessage message) throws Exception {
		message.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

}
