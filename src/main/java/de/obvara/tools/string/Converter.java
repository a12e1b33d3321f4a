package de.obvara.tools.string;

/**
 * Reads primitive values from strings. Surrounding blanks are ignored; a null, empty or
 * unparsable string gives the default value.
 */
public class Converter {

	public static boolean asBoolean(String value, boolean defaultValue) {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) { //$NON-NLS-1$
			return true;
		}
		if ("false".equalsIgnoreCase(trimmed)) { //$NON-NLS-1$
			return false;
		}
		return defaultValue;
	}

	/**
	 * Like {@link #asBoolean(String, boolean)}, but a string that is neither "true" nor "false"
	 * fails.
	 */
	public static boolean asBooleanStrict(String value, boolean defaultValue) throws ConverterException {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) { //$NON-NLS-1$
			return true;
		}
		if ("false".equalsIgnoreCase(trimmed)) { //$NON-NLS-1$
			return false;
		}
		throw new ConverterException("not a boolean: '" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static double asDouble(String value, double defaultValue) {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float asFloat(String value, float defaultValue) {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the value, or 0 if there is none
	 */
	public static int asInteger(String value) {
		return asInteger(value, 0);
	}

	public static int asInteger(String value, int defaultValue) {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long asLong(String value, long defaultValue) {
		if (StringTools.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the value, or defaultValue if it is null or empty
	 */
	public static String asString(String value, String defaultValue) {
		return StringTools.isEmpty(value) ? defaultValue : value;
	}

	private Converter() {
	}
}
