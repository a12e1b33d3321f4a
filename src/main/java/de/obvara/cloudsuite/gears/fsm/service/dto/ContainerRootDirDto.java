package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for container root directory information.
 */
public record ContainerRootDirDto(@JsonProperty("rootDir") String rootDir) {
}
