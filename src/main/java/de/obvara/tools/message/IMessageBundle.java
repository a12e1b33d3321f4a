package de.obvara.tools.message;

import java.util.Set;

public interface IMessageBundle {

	/**
	 * @return the keys the bundle holds texts for
	 */
	Set<String> getCodes();

	/**
	 * @return the message for code; its {@link Object#toString()} is the text
	 */
	IMessage getMessage(String code);

	/**
	 * The text for key. With args the text is a {@link java.text.MessageFormat} pattern.
	 */
	String getString(String key, Object... args);
}
