/*
 * Parses a string into args through ArgTools, for use as a Spring type converter.
 */
package de.obvara.spring.converter;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import java.io.IOException;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a JSON object text to an {@link IArgs}.
 */
public class StringToArgsConverter implements Converter<String, IArgs> {

	@Override
	public IArgs convert(String source) {
		try {
			return ArgTools.toArgs(source);
		} catch (IOException e) {
			// A Spring Converter cannot throw checked exceptions, so a read failure is rethrown
			// unchecked with the IOException as cause.
			throw new IllegalArgumentException(e);
		}
	}
}
