package de.obvara.tools.logging.logback;

import ch.qos.logback.classic.Level;

import de.obvara.tools.logging.EnumLogLevel;

public class LogbackTools {

	/**
	 * The logback level of the same name; defaultLevel for null and UNDEFINED.
	 */
	public static Level toLevel(EnumLogLevel level, Level defaultLevel) {
		if (level == null || level == EnumLogLevel.UNDEFINED) {
			return defaultLevel;
		}
		return Level.toLevel(level.name(), defaultLevel);
	}

	private LogbackTools() {
	}
}
