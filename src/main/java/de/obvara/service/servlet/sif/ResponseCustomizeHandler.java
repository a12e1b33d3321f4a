/*
 * Lets the result object shape the HTTP response before it is unwrapped: each interface it
 * implements is applied on its own, so one result may customize the response, set the content type
 * and set the charset together.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.content.ICharsetSupport;
import de.obvara.tools.content.IMimeTypeSupport;
import de.obvara.tools.servlet.common.IResponseCustomizer;

public class ResponseCustomizeHandler extends CommonMessageHandler {

	@Override
	public void handle(IMessage message) throws Exception {
		if (message.getResult() instanceof IResponseCustomizer) {
			((IResponseCustomizer) message.getResult()).customize(message
					.getResponse());
		}
		if (message.getResult() instanceof IMimeTypeSupport) {
			message.setContentType(((IMimeTypeSupport) message.getResult())
					.getContentType());
		}
		if (message.getResult() instanceof ICharsetSupport) {
			message.getResponse().setCharacterEncoding(
					((ICharsetSupport) message.getResult()).getCharset());
		}
	}

}
