package de.obvara.cloudsuite.gears.fsm.service.dto;

/**
 * Enumeration for different types of messages in the service container.
 */
public enum MessageType {
	/**
	 * Error message indicating a failure or problem
	 */
	ERROR,
	/**
	 * Informational notice message
	 */
	NOTICE,
}
