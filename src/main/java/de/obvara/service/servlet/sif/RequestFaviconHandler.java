package de.obvara.service.servlet.sif;

/**
 * If a call to favicon.ico is detected, stop right here.
 * 
 */
public class RequestFaviconHandler extends CommonMessageHandler {

	public static final String NAME_FAVICON_ICO = "favicon.ico"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		// filter non service calls (e.g. favicon.ico for browsers)
		String name = message.getRequest().getPathInfo();
		// Matches any path ending in "favicon.ico". Break stops the handler chain with a null
		// result.
		if (name != null && name.endsWith(NAME_FAVICON_ICO)) {
			message.setResult(null);
			throw new Break();
		}
	}

}
