package de.obvara.tools.logging;

/**
 * A log level independent of the logging framework; UNDEFINED leaves the choice to the default.
 */
public enum EnumLogLevel {
	UNDEFINED, OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL
}
