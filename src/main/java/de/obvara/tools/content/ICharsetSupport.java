package de.obvara.tools.content;

/**
 * An object that knows the charset of its content.
 */
public interface ICharsetSupport {

	String getCharset();
}
