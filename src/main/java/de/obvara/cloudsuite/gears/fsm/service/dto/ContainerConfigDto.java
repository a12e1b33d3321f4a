package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * DTO for container configuration data, including its ID and JSON configuration.
 *
 * @param containerId
 *            the unique container instance ID
 * @param config
 *            the container configuration as a JSON node
 */
public record ContainerConfigDto(@JsonProperty("containerId") String containerId,
        @JsonProperty("config") JsonNode config) {
}
