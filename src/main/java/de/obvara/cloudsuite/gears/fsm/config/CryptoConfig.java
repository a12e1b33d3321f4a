package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.tools.crypto.cryptdec.CryptdecFactoryPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CryptoConfig {

	/**
	 * Stateless configuration; the only job of this class is the bean method below.
	 */
	public CryptoConfig() {
	}

	/**
	 * activate the cryptdec support.
	 * 
	 * @return new instance of {@link CryptdecFactoryPostProcessor}
	 */
	@Bean
	public CryptdecFactoryPostProcessor cryptdecFactoryPostProcessor() {
		return new CryptdecFactoryPostProcessor();
	}

}
