package de.obvara.tools.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Provides the {@link SSLContext} for TLS connections.
 */
public interface ISslContextProvider {

	SSLContext getSslContext() throws GeneralSecurityException;
}
