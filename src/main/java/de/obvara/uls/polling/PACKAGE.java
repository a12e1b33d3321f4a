/*
 * Holds this package's message bundle, looked up once by the PACKAGE class.
 */
package de.obvara.uls.polling;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {

	static public final IMessageBundle Messages = MessageTools
			.getMessageBundle(PACKAGE.class);

}
