/*
 * Holds this package's message bundle, loaded once through MessageTools for this class; the
 * private constructor prevents instances.
 */
package de.obvara.cloudsuite.gears.fsm.service.nls;

import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageTools;

@SuppressWarnings("nls")
final class PACKAGE {

    /**
     * The message bundle for this package.
     */
    public static final IMessageBundle Messages = MessageTools.getMessageBundle(PACKAGE.class);

    private PACKAGE() {
    }

}
