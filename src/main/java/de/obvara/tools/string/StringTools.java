package de.obvara.tools.string;

/**
 * Small string helpers.
 */
public class StringTools {

	/**
	 * The line separator of the platform.
	 */
	public static final String LS = System.lineSeparator();

	/**
	 * @return true for null and ""
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @return "" for null, else the value's string form
	 */
	public static String safeString(Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	private StringTools() {
	}
}
