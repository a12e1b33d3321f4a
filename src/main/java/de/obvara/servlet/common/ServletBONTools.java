package de.obvara.servlet.common;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Request values as objects for the service args.
 */
public class ServletBONTools {

	/**
	 * @return The value of the parameter: null if it is missing, a String if it has one value, a
	 *         String[] if it has several.
	 */
	public static Object getRequestParameterObject(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		if (values == null) {
			return null;
		}
		if (values.length == 1) {
			return values[0];
		}
		return values;
	}

	private ServletBONTools() {
	}
}
