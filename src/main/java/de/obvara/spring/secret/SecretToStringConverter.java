package de.obvara.spring.secret;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a secret, kept as a char[], to its text.
 */
public class SecretToStringConverter implements Converter<char[], String> {

	@Override
	public String convert(char[] source) {
		return new String(source);
	}
}
