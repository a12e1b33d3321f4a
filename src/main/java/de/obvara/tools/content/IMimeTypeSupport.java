package de.obvara.tools.content;

/**
 * An object that knows the content type (mime type) of its content.
 */
public interface IMimeTypeSupport {

	String getContentType();
}
