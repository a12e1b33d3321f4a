package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for container status information.
 *
 * @param containerId
 *            the unique container instance ID
 * @param status
 *            the running status of the container
 */
public record ContainerStatusDto(@JsonProperty("containerId") String containerId,
        @JsonProperty("status") ContainerStatus status) {
}
