/*
 * Holds the message bundle looked up for this package through this class.
 */
package de.obvara.service.uls.http;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {
	public static final IMessageBundle Messages = MessageTools
			.getMessageBundle(PACKAGE.class);
}
