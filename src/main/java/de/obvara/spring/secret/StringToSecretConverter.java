package de.obvara.spring.secret;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a text to a secret: its characters as a char[], which, unlike a String, its user can
 * wipe after use.
 */
public class StringToSecretConverter implements Converter<String, char[]> {

	@Override
	public char[] convert(String source) {
		return source.toCharArray();
	}
}
