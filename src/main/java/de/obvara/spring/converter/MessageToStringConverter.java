/*
 * Turns a message into text by calling its toString, so the text is whatever that method yields.
 */
package de.obvara.spring.converter;

import de.obvara.tools.message.IMessage;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a message to its text.
 */
public class MessageToStringConverter implements Converter<IMessage, String> {

	@Override
	public String convert(IMessage source) {
		return source.toString();
	}
}
