/*
 * Loads this package's message bundle once for container report texts.
 */
package de.obvara.service.container;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {

	static public final IMessageBundle Messages = MessageTools
			.getMessageBundle(PACKAGE.class);

}
