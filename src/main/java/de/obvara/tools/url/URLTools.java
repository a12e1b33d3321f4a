package de.obvara.tools.url;

/**
 * Helpers for the "/" separated paths of URLs.
 */
public class URLTools {

	private static final String SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * "a" gives "/a", "/a" stays, null gives "/".
	 */
	public static String withLeadingSeparator(String path) {
		if (path == null) {
			return SEPARATOR;
		}
		if (path.startsWith(SEPARATOR)) {
			return path;
		}
		return SEPARATOR + path;
	}

	/**
	 * "/a/" gives "/a", "/" gives "", null stays null.
	 */
	public static String withoutTrailingSeparator(String path) {
		if (path != null && path.endsWith(SEPARATOR)) {
			return path.substring(0, path.length() - SEPARATOR.length());
		}
		return path;
	}

	private URLTools() {
	}
}
