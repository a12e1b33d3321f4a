package de.obvara.security.provider;

import de.obvara.tools.bean.IBeanInstallationInstruction;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Installs the Bouncy Castle security provider "BC" (kept if it is installed already).
 */
public class BouncyCastleProviderInstaller implements IBeanInstallationInstruction {

	@Override
	public void install() {
		Security.addProvider(new BouncyCastleProvider());
	}
}
