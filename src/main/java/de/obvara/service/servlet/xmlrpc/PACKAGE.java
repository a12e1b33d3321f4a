package de.obvara.service.servlet.xmlrpc;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

/**
 * Provide the message bundle for the package.
 */
class PACKAGE {
	/**
	 * The bundle is looked up by this class, so it serves this package.
	 */
	static public final IMessageBundle Messages = MessageTools
			.getMessageBundle(PACKAGE.class);
}
