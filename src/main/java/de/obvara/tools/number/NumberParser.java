package de.obvara.tools.number;

import java.io.IOException;

/**
 * Reads number definitions.
 */
public class NumberParser {

	/**
	 * Parses a comma separated list of integers and ranges "first-last", for example
	 * "80,8080-8090". Blanks around the items are ignored.
	 * 
	 * @throws IOException
	 *             for an empty item or a range whose last value is below its first
	 * @throws NumberFormatException
	 *             for a value that is no integer
	 */
	public static NumberWrapper parseInteger(String definition) throws IOException {
		NumberWrapper result = new NumberWrapper();
		for (String item : definition.split(",", -1)) { //$NON-NLS-1$
			String trimmed = item.trim();
			if (trimmed.isEmpty()) {
				throw new IOException("empty item in '" + definition + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			int dash = trimmed.indexOf('-', 1);
			if (dash < 0) {
				int value = Integer.parseInt(trimmed);
				result.addRange(value, value);
			} else {
				int first = Integer.parseInt(trimmed.substring(0, dash).trim());
				int last = Integer.parseInt(trimmed.substring(dash + 1).trim());
				if (last < first) {
					throw new IOException("invalid range '" + trimmed + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				result.addRange(first, last);
			}
		}
		return result;
	}

	private NumberParser() {
	}
}
