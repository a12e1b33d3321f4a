package de.obvara.tools.logging.slf4j;

import java.util.Locale;

import org.slf4j.event.Level;

public class Slf4jTools {

	/**
	 * The level named by value (ERROR, WARN, INFO, DEBUG or TRACE, in any case); defaultLevel
	 * when value is empty or names no level.
	 */
	public static Level toLevel(String value, Level defaultLevel) {
		if (value == null || value.trim().isEmpty()) {
			return defaultLevel;
		}
		try {
			return Level.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return defaultLevel;
		}
	}

	private Slf4jTools() {
	}
}
