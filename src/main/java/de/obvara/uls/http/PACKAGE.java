/*
 * Holds this package's message bundle, looked up once at class initialization.
 */
package de.obvara.uls.http;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {

	public static final IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);
}
