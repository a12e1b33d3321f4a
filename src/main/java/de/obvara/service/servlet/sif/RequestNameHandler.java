package de.obvara.service.servlet.sif;

import de.obvara.tools.string.StringTools;

/**
 * Select the implementation name and store it in the message as an argument in
 * parameter "_name".
 * 
 * The name may be contained in the parameter list, the URL, or a default name
 * will be used.
 * 
 */
public class RequestNameHandler extends CommonMessageHandler {

	/**
	 * Same resolution as in ServiceServlet. The name is always written back, so later handlers
	 * find a non-empty "_name".
	 */
	@Override
	public void handle(IMessage message) throws Exception {
		//
		// check for name of the implementation to call
		//
		//
		// first: check parameter "_name"
		//
		String name = (String) message.getArgs().get("_name"); //$NON-NLS-1$
		//
		// second: check request info (used to access implementation)
		//
		if (StringTools.isEmpty(name)) {
			name = message.getRequest().getPathInfo();
			if (name != null) {
				if (name.startsWith("/")) { //$NON-NLS-1$
					name = name.substring(1);
				}
				// Only the first path segment is used. Example: "/verify/doc.pdf" becomes
				// "verify".
				int slashPos = name.indexOf('/');
				if (slashPos >= 0) {
					name = name.substring(0, slashPos);
				}
			}
		}
		//
		// finally: default name
		//
		if (StringTools.isEmpty(name)) {
			name = "_OnService"; //$NON-NLS-1$
		}
		//
		message.getArgs().put("_name", name); //$NON-NLS-1$
	}

}
