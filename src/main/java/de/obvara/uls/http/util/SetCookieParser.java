package de.obvara.uls.http.util;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.Reader;

/**
 * A parser for a cookie from the set-cookie response header (rfc2109, 4.2.2)
 * 
 */
public class SetCookieParser extends AbstractCookieParser {
	private Cookie result;

	/**
	 * The Version attribute's value, kept here because Cookie.getVersion always returns 0.
	 */
	private int version;

	public SetCookieParser() {
		super();
	}

	public Cookie parse(final Reader newReader) throws IOException {
		setReader(newReader);
		// A new header starts with no cookie and no version.
		result = null;
		version = 0;
		parseAttributes();
		if (result != null) {
			/**
			 * The Version attribute is a decimal integer. Its presence is
			 * mandatory.
			 */
			if (version == 0) {
				// 0 is also the default, so an explicit Version=0 is rejected just like a
				// missing one.
				throw new IOException("version specification missing");
			}
		}
		// Null if the input held no pair.
		return result;
	}

	protected boolean parseAttribute() throws IOException {
		if (parseKeyValue()) {
			if (result == null) {
				// The first pair is the cookie's name and value; every later pair is an attribute.
				result = new Cookie(getKey().toString(), getValue().toString());
			} else {
				// case insensitive compare
				String attrName = getKey().toString().toLowerCase();
				if (attrName.equals(AbstractCookieParser.ATTRIBUTE_COMMENT)) {
					result.setComment(getValue().toString());
				} else if (attrName.equals(AbstractCookieParser.ATTRIBUTE_DOMAIN)) {
					result.setDomain(getValue().toString());
				} else if (attrName.equals(AbstractCookieParser.ATTRIBUTE_MAX_AGE)) {
					// A value that is not numeric throws NumberFormatException.
					result.setMaxAge(Integer.parseInt(getValue().toString()));
				} else if (attrName.equals(AbstractCookieParser.ATTRIBUTE_PATH)) {
					result.setPath(getValue().toString());
				} else if (attrName.equals(AbstractCookieParser.ATTRIBUTE_SECURE)) {
					// Any value is ignored, since the attribute's presence alone marks the cookie
					// secure.
					result.setSecure(true);
				} else if (attrName.equals(AbstractCookieParser.ATTRIBUTE_VERSION)) {
					version = Integer.parseInt(getValue().toString());
					result.setVersion(version);
				}
			}
			return true;
		}
		return false;
	}

	protected void parseAttributes() throws IOException {
		while (parseAttribute());
	}
}
