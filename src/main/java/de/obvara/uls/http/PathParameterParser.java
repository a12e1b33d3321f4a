package de.obvara.uls.http;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * A parser for http path parameters.<br>
 * Use this if you want to do your own reading from the html connection.
 * 
 */
public class PathParameterParser {
	private Reader reader;
	private StringBuffer key = new StringBuffer();
	private StringBuffer value = new StringBuffer();
	/**
	 * Results build up across parse calls on the same instance, and a repeated key keeps the last
	 * value.
	 */
	private Map result = new HashMap();

	protected StringBuffer getKey() {
		return key;
	}

	protected Reader getReader() {
		return reader;
	}

	protected StringBuffer getValue() {
		return value;
	}

	public Map parse(final Reader newReader) throws IOException {
		setReader(newReader);
		parseParameters();
		return result;
	}

	private int parseKey() throws IOException {
		int c;
		// first ignore WS
		c = readNonWS();
		// A key ends at '=', ';', whitespace or end of input.
		while (c != -1 && c != '=' && c != ';' && !Character.isWhitespace((char) c)) {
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
		getKey().setLength(0);
		getValue().setLength(0);
		int c = parseKey();
		if (c == '=') {
			c = parseValue();
		}
		// An empty key ends parsing, so anything after it is ignored; for example, "a=1;;b=2"
		// yields only a.
		return getKey().length() > 0;
	}

	protected void parseParameters() throws IOException {
		while (parseKeyValue()) {
			result.put(key.toString(), value.toString());
		}
	}

	private int parseValue() throws IOException {
		int c;
		c = readNonWS();
		// A value ends at ';', ',', whitespace or end of input, and the terminator is consumed.
		// For example, "a=1; b" gives {a=1, b=""}.
		while (c != -1 && c != ';' && c != ',' && !Character.isWhitespace((char) c)) {
			getValue().append((char) c);
			c = read();
		}
		// either we are at the next keyValue, at the end or the key is without
		// value
		if (Character.isWhitespace((char) c)) {
			// skip whitespace
			c = readNonWS();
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
