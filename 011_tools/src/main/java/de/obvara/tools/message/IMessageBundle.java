package de.obvara.tools.message;

public interface IMessageBundle {

	/**
	 * The text for key. With args the text is a {@link java.text.MessageFormat} pattern.
	 */
	String getString(String key, Object... args);
}
