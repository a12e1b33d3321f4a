/*
 * Replaces a literal result by its value and a stream result by its locator so the encoder sees
 * the plain value; any other result passes through unchanged.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.result.ILiteralResult;
import de.obvara.tools.result.IStreamResult;

public class ResponseUnwrapResultHandler extends CommonMessageHandler {

	@Override
	public void handle(IMessage message) throws Exception {
		Object value = message.getResult();
		if (value instanceof ILiteralResult) {
			value = ((ILiteralResult<?>) value).getValue();
		} else if (value instanceof IStreamResult) {
			value = ((IStreamResult) value).getLocator();
		}
		message.setResult(value);
	}
}
