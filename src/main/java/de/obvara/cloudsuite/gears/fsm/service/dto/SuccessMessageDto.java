package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for success/information messages.
 *
 * @param message
 *            the success message
 * @param containerId
 *            the unique container instance ID
 */
public record SuccessMessageDto(@JsonProperty("message") String message,
        @JsonProperty("containerId") String containerId) {
}
