/*
 * Gives the package one message bundle, looked up from this class when it loads.
 */
package de.obvara.service.functor;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

class PACKAGE {
	public final static IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);
}
