package de.obvara.tools.http.common;

/**
 * Constants of the HTTP protocol.
 */
public interface HttpConstants {

	/**
	 * The charset of HTTP content that names none (RFC 2616, 3.7.1).
	 */
	public static final String CHARSET_DEFAULT = "ISO-8859-1";

}
