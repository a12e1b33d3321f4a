package de.obvara.service.servlet.sif;

/**
 * If an OPTIONS method is detected, provide an empty result.
 * 
 */
public class RequestMethodOptionsHandler extends CommonMessageHandler {

	@Override
	public void handle(IMessage message) throws Exception {
		// The method name is compared case-sensitively. An OPTIONS request gets an empty string
		// result and stops the chain.
		if (message.getRequest().getMethod().equals("OPTIONS")) { //$NON-NLS-1$
			// if OPTIONS request - empty result
			message.setResult(""); //$NON-NLS-1$
			throw new Break();
		}
	}

}
