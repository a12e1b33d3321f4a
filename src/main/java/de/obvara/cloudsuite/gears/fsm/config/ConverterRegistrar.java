/*
 * An ApplicationContextInitializer that adds a fixed set of converters to the conversion service
 * of the context's environment. It covers messages, argument maps and strings, settings maps,
 * granted authorities, secrets in both directions, and SSL context providers. Initializers run
 * before the context is refreshed, so the converters are in place before beans are created.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.cloudsuite.tools.spring.MapToListOfArguments;
import de.obvara.cloudsuite.tools.spring.MapToSettingsConverter;
import de.obvara.spring.converter.MapToArgsConverter;
import de.obvara.spring.converter.MessageToStringConverter;
import de.obvara.spring.converter.StringToArgsConverter;
import de.obvara.spring.secret.SecretToStringConverter;
import de.obvara.spring.secret.StringToSecretConverter;
import de.obvara.spring.security.GrantedAuthorityConverter;
import de.obvara.tools.ssl.spring.SslContextProviderToSslContextConverter;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.convert.support.ConfigurableConversionService;

/**
 * Registers the application's converters with the environment's conversion
 * service.
 */
public class ConverterRegistrar implements
		ApplicationContextInitializer<ConfigurableApplicationContext> {
	/**
	 * Protected so a subclass can change the set; every converter is added to the service passed
	 * in.
	 */
	protected void configureConversionService(
			ConfigurableConversionService conversionService) {
		conversionService.addConverter(new MessageToStringConverter());
		conversionService.addConverter(new MapToArgsConverter());
		conversionService.addConverter(new MapToSettingsConverter());

		conversionService.addConverter(new MapToListOfArguments());
		conversionService.addConverter(new StringToArgsConverter());
		conversionService.addConverter(new GrantedAuthorityConverter());

		conversionService.addConverter(new StringToSecretConverter());
		conversionService.addConverter(new SecretToStringConverter());
		conversionService.addConverter(new SslContextProviderToSslContextConverter());
	}

	@Override
	public void initialize(ConfigurableApplicationContext ctxt) {
		// The target is the environment's conversion service, not a bean. These converters
		// therefore apply to conversions done through the Environment, such as getProperty with a
		// target type.
		configureConversionService(ctxt.getEnvironment()
				.getConversionService());
	}
}
