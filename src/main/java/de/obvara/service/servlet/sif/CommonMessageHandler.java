package de.obvara.service.servlet.sif;

/**
 * Base class of the message handlers.
 */
public abstract class CommonMessageHandler implements IMessageHandler {

	public CommonMessageHandler() {
		super();
	}
}
