/*
 * Holds one package-wide message bundle, fetched from MessageTools when the class initializes.
 */
package de.obvara.fsm.kernel;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {

	public static final IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);

}
