// Stand-in: the maker's security provider cannot be had; this installer installs nothing.
package de.obvara.security.provider;

import de.obvara.tools.bean.IBeanInstallationInstruction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installer of the maker's security provider, which is not available here.
 */
public class ObvaraProviderInstaller implements IBeanInstallationInstruction {

	private static final Logger Log = LoggerFactory.getLogger(ObvaraProviderInstaller.class);

	@Override
	public void install() {
		Log.info("the Obvara security provider is not available, nothing installed"); //$NON-NLS-1$
	}
}
