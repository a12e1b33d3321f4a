/*
 * Spring converter that hands back the SSLContext of an ISslContextProvider, so a provider can be
 * used wherever an SSLContext is wanted.
 */
package de.obvara.tools.ssl.spring;

import de.obvara.tools.ssl.ISslContextProvider;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts an {@link ISslContextProvider} to the {@link SSLContext} it provides.
 */
public class SslContextProviderToSslContextConverter
		implements Converter<ISslContextProvider, SSLContext> {

	@Override
	public SSLContext convert(ISslContextProvider source) {
		try {
			return source.getSslContext();
		} catch (GeneralSecurityException e) {
			// Converter.convert cannot declare a checked exception, so the security failure is
			// wrapped instead.
			throw new IllegalArgumentException(e);
		}
	}
}
