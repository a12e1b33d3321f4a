package de.obvara.service.servlet.sif;

import de.obvara.tools.locator.FileLocator;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of upload processing: check if the request carries a file
 * attribute and set it as the default message entity.
 * 
 */
public class RequestDecodeFileBasedHandler extends CommonMessageHandler {

	private static final Logger Log = LoggerFactory.getLogger(RequestDecodeFileBasedHandler.class);

	public static final String ATTRIBUTE_REQUEST_FILE = "de.obvara.servlet.request.file"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		Object tempValue = message.getRequest().getAttribute(ATTRIBUTE_REQUEST_FILE);
		// Values other than a File are ignored. When "_content" is set here, RequestDecodeHandler
		// leaves the request body unread, so this handler must come before it.
		if (tempValue instanceof File) {
			Log.debug("SIF attach predefined content", tempValue);
			FileLocator locator = new FileLocator((File) tempValue);
			message.getArgs().put("_content", locator);
		}
	}

}
