package de.obvara.tools.http.common;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * Helpers for reading HTTP headers. Header names are matched ignoring case.
 */
public class HttpTools {

	private static Header findFirstHeader(Header[] headers, String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	/**
	 * The value of the first header called name, or null.
	 */
	public static String getFirstHeader(Header[] headers, String name) {
		Header header = findFirstHeader(headers, name);
		if (header == null) {
			return null;
		}
		return header.getValue();
	}

	/**
	 * The name of the first element of the first header called name, for example "text/html"
	 * from "Accept: text/html;q=0.9, application/json"; defaultValue if there is none.
	 */
	public static String getHeaderElementName(Header[] headers, String name, String defaultValue) {
		Header header = findFirstHeader(headers, name);
		if (header == null) {
			return defaultValue;
		}
		HeaderElement[] elements = header.getElements();
		if (elements.length == 0) {
			return defaultValue;
		}
		return elements[0].getName();
	}

	/**
	 * A parameter of the first element of a header value, for example "UTF-8" as "charset" from
	 * "text/plain; charset=UTF-8"; defaultValue if there is none.
	 */
	public static String getHeaderElementParam(String headerValue, String paramName, String defaultValue) {
		HeaderElement[] elements = BasicHeaderValueParser.parseElements(headerValue, null);
		if (elements.length == 0) {
			return defaultValue;
		}
		NameValuePair param = elements[0].getParameterByName(paramName);
		if (param == null || param.getValue() == null) {
			return defaultValue;
		}
		return param.getValue();
	}

	private HttpTools() {
	}
}
