package de.obvara.cloudsuite.gears.fsm.service.dto;

/**
 * Enumeration for container running status.
 */
public enum ContainerStatus {
	/** Container is started */
	STARTED,
	/** Container is stopped */
	STOPPED,
}
