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

	private Converter() {
	}
}
