package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO for message notifications. Can include optional container status information.
 *
 * @param containerId
 *            the unique identifier of the container instance
 * @param type
 *            the message type (ERROR or NOTICE)
 * @param message
 *            the message content
 * @param containerList
 *            optional list of container statuses
 */
public record MessageDto(@JsonProperty("containerId") String containerId, @JsonProperty("type") MessageType type,
		@JsonProperty("message") String message,
		@JsonProperty("containerList") List<ContainerStatusDto> containerList) {
}
