/*
 * Writes the encoded entity to the servlet output stream and flushes it, as the last step of both
 * the response and the error chains.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.exception.ExceptionTools;

import java.io.EOFException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseSendHandler extends CommonMessageHandler {

	private final static Logger Log = LoggerFactory.getLogger(ResponseSendHandler.class);

	@Override
	public void handle(IMessage message) throws Exception {
		HttpEntity entity = message.getResponseEntity();
		try {
			entity.writeTo(message.getResponse().getOutputStream());
			message.getResponse().flushBuffer();
		} catch (SocketException e) {
			Log.warn("SIF sending reply failed ({})", ExceptionTools.getMessage(e));
		} catch (EOFException e) {
			Log.warn("SIF sending reply failed ({})", ExceptionTools.getMessage(e));
		}
	}
}
