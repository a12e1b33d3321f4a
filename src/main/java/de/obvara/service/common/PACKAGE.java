/*
 * Holds this package's message bundle, loaded once through MessageTools.
 */
package de.obvara.service.common;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {

	public final static IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);

}
