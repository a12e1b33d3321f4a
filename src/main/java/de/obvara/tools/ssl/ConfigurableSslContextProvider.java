package de.obvara.tools.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Provides the JVM's default {@link SSLContext}, which is configured with the standard system
 * properties (javax.net.ssl.keyStore, javax.net.ssl.trustStore and the like).
 */
public class ConfigurableSslContextProvider implements ISslContextProvider {

	@Override
	public SSLContext getSslContext() throws GeneralSecurityException {
		return SSLContext.getDefault();
	}
}
