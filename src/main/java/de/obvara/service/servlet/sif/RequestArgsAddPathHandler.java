package de.obvara.service.servlet.sif;

/**
 * Add the request path below the servlet (the path info) to the message as argument "_path".
 * It runs before the parameters are added, so a "_path" parameter takes precedence.
 */
public class RequestArgsAddPathHandler extends CommonMessageHandler {

	public static final String ARG_PATH = "_path"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		String path = message.getRequest().getPathInfo();
		if (path != null) {
			message.getArgs().put(ARG_PATH, path);
		}
	}

}
