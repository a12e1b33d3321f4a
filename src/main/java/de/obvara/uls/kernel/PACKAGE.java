package de.obvara.uls.kernel;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

/**
 * This class is used for central management of the package namespace.
 * 
 */
public class PACKAGE {
	/**
	 * Resolved once when the class loads; ULSSessionRegistry reads its messages from here.
	 */
	final static public IMessageBundle Messages = MessageTools
			.getMessageBundle(PACKAGE.class);
}
