/*
 * Turns a Cookie request header into a list of Cookie objects, reading key-value pairs from a
 * Reader through the inherited tokenizer. Names starting with $ set the version or change the most
 * recent cookie.
 */
package de.obvara.uls.http.util;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CookieParser extends AbstractCookieParser {
	private List result = new ArrayList();

	private int version = 0;

	public CookieParser() {
		super();
	}

	protected int getVersion() {
		return version;
	}

	public List parse(final Reader newReader) throws IOException {
		setReader(newReader);
		parseCookies();
		return result;
	}

	protected void parseCookies() throws IOException {
		Cookie current = null;
		while (parseKeyValue()) {
			String attrName = getKey().toString();
			if (attrName.startsWith("$")) {
				if (attrName.equalsIgnoreCase("$Version")) {
					// Only cookies created after this point get the new version; a non-numeric
					// value throws NumberFormatException out of parse.
					version = Integer.parseInt(getValue().toString());
				} else if (attrName.equalsIgnoreCase("$Path") && (current != null)) {
					// $Path and $Domain apply to the most recent cookie, so they must follow a
					// cookie; before any cookie they are skipped.
					current.setPath(getValue().toString());
				} else if (attrName.equalsIgnoreCase("$Domain") && (current != null)) {
					current.setDomain(getValue().toString());
				}
			} else {
				// For example, $Version=1; a=b; $Path=/x yields cookie a=b with version 1 and path
				// /x.
				current = new Cookie(getKey().toString(), getValue().toString());
				current.setVersion(getVersion());
				result.add(current);
			}
		}
	}
}
