/*
 * A checked exception for a configuration failure, built from a message, a cause, or both, each
 * passed straight to Exception.
 */
package de.obvara.tools.component;

/**
 * A component could not be configured.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

}
