package de.obvara.uls.http.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Tokenizer for cookie headers: key[=value] pairs separated by ';' or ','. Subclasses decide what
 * the pairs mean.
 */
public class AbstractCookieParser {
	public static final String ATTRIBUTE_COMMENT = "comment";

	public static final String ATTRIBUTE_DOMAIN = "domain";

	public static final String ATTRIBUTE_MAX_AGE = "max-age";

	public static final String ATTRIBUTE_PATH = "path";

	public static final String ATTRIBUTE_SECURE = "secure";

	public static final String ATTRIBUTE_VERSION = "version";

	private Reader reader;

	private StringBuffer key = new StringBuffer();

	private StringBuffer value = new StringBuffer();

	protected StringBuffer getKey() {
		return key;
	}

	protected Reader getReader() {
		return reader;
	}

	protected StringBuffer getValue() {
		return value;
	}

	private int parseKey() throws IOException {
		int c;
		// first ignore WS
		c = readNonWS();
		// Unlike path parameters, ',' also ends a key here.
		while (c != -1 && c != '=' && c != ';' && c != ',' && !Character.isWhitespace((char) c)) {
			getKey().append((char) c);
			c = read();
		}
		// either we are at the value, at the end or the key is without value
		if (Character.isWhitespace((char) c)) {
			// skip whitespace
			c = readNonWS();
		}
		return c;
	}

	/**
	 * Parse a key-value pair, the value following an optional '='.<br>
	 * Return true if something was parsed, false if we reached end of reader.
	 * 
	 * @return
	 */
	protected boolean parseKeyValue() throws IOException {
		// The buffers are reused for every pair and must be cleared first.
		getKey().setLength(0);
		getValue().setLength(0);
		int c = parseKey();
		if (c == '=') {
			c = parseValue();
		}
		// Returns false on an empty key, which happens at end of input but also on an empty pair
		// such as ";;".
		return getKey().length() > 0;
	}

	private int parseValue() throws IOException {
		int c;
		c = readNonWS();
		// Quoted values keep separators and whitespace but drop the quotes. An unterminated quote
		// reads to end of input.
		if (c == '\"') {
			c = read();
			while (c != -1 && c != '\"') {
				getValue().append((char) c);
				c = read();
			}
			// skip to next token
			c = readNonWS();
		} else {
			while (c != -1 && c != ';' && c != ',' && !Character.isWhitespace((char) c)) {
				getValue().append((char) c);
				c = read();
			}
			// either we are at the next keyValue, at the end or the key is
			// without value
			if (Character.isWhitespace((char) c)) {
				// skip whitespace
				c = readNonWS();
			}
		}
		return c;
	}

	protected int read() throws IOException {
		return getReader().read();
	}

	protected int readNonWS() throws IOException {
		int c;
		// skip whiteSpace
		for (c = getReader().read(); c != -1 && Character.isWhitespace((char) c); c = read())
			;
		return c;
	}

	protected void setReader(final Reader reader) {
		this.reader = reader;
	}
}
