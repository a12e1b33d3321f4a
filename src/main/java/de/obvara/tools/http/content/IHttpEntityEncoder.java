package de.obvara.tools.http.content;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Turns an object into the content of an http message.
 */
public interface IHttpEntityEncoder {

	/**
	 * @return The content, carrying its content type.
	 */
	HttpEntity encode(Object value) throws IOException;
}
