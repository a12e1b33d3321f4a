package de.obvara.tools.http.content;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Turns the content of an http message into an object.
 */
public interface IHttpEntityDecoder {

	/**
	 * @param headers
	 *            The headers of the message.
	 * @param entity
	 *            The message content, with its content type and encoding.
	 */
	Object decode(Header[] headers, HttpEntity entity) throws IOException;
}
