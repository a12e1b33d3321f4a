/*
 * Holds the message bundle for this package, looked up once through MessageTools.
 */
package de.obvara.service.servlet.http;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {
	public static final IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);

}
