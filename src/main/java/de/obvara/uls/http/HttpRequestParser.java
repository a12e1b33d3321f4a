/*
 * Reads an HTTP request header from a stream byte by byte. It skips leading blank lines, then
 * splits the request line into method, URL and version. After that it adds each "name: value" line
 * to an HttpRequestHeader until it reaches an empty line or the end of the stream. Any read
 * failure or malformed request line raises an HttpException with status 400.
 */
package de.obvara.uls.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parser for an HTTP request header.
 * 
 */
public class HttpRequestParser {

	private HttpRequestHeader requestHeader;

	/**
	 * Set by parseLine when read returns -1. Both loops stop on it, so a stream that ends without
	 * a blank line still yields the fields read so far.
	 */
	private boolean eof = false;

	/**
	 * Read the HTTP header from the input stream that is passed.
	 * 
	 * @param is
	 * @return
	 * @throws HttpException
	 */
	public HttpRequestHeader parse(InputStream is) throws HttpException {
		requestHeader = new HttpRequestHeader();
		// parse the first line
		parseRequestLine(is);
		// parse the rest of the header
		String line = parseHeaderLine(is);
		while ((line.length() != 0) && !eof) {
			line = parseHeaderLine(is);
		}
		return requestHeader;
	}

	private String parseHeaderLine(InputStream is) throws HttpException {
		String line = parseLine(is);
		if (line.length() != 0) {
			line = line.trim();
			int colPos = line.indexOf(':');
			// Only the first colon splits the line: "Host: a:80" gives key "Host" and value
			// "a:80". A line with no colon, or one that starts with a colon, is dropped but still
			// returned to the loop.
			if (colPos > 0) {
				String key = line.substring(0, colPos);
				String value = line.substring(colPos + 1, line.length()).trim();
				requestHeader.addHeader(key, value);
			}
		}
		return line;
	}

	private String parseLine(InputStream is) throws HttpException {
		StringWriter buffer = new StringWriter(512);
		try {
			int next = is.read();
			while (true) {
				if (next < 0) {
					eof = true;
					break;
				} else if (next == 10) {
					break;
				} else if (next == 13) {
					// ignore
				} else {
					buffer.write(next);
				}
				next = is.read();
			}
		} catch (IOException e) {
			throw new HttpException(400,
					"Can't read from input");
		}
		return buffer.toString();
	}

	private void parseRequestLine(InputStream is) throws HttpException {
		// read the first line ignoring empty lines
		String line = parseLine(is);
		while ((line.length() == 0) && !eof) {
			line = parseLine(is);
		}
		try {
			// get tokens
			StringTokenizer tokens = new StringTokenizer(line);
			int count = tokens.countTokens();
			// With two tokens, e.g. "GET HTTP/1.0", the URL defaults to "/". With fewer tokens
			// nextToken throws, which becomes 400, and tokens past the third are ignored.
			if (count == 2) {
				requestHeader.setMethod(tokens.nextToken());
				requestHeader.setRequestURL("/");
				requestHeader.setVersion(tokens.nextToken());
			} else {
				requestHeader.setMethod(tokens.nextToken());
				requestHeader.setRequestURL(tokens.nextToken());
				requestHeader.setVersion(tokens.nextToken());
			}
		} catch (NoSuchElementException e) {
			throw new HttpException(400,
					"Bad Request format");
		}
		// setRequestURL sets url to null when the URL cannot be parsed, so this check rejects an
		// empty URL or an unparsable one.
		String requestUrlString = requestHeader.getRequestURL();
		if ((requestUrlString != null) && !"".equals(requestUrlString)
				&& (requestHeader.getUrl() != null)) {
			// ok
		} else {
			throw new HttpException(400,
					"URI undefined");
		}
	}

}
