package de.obvara.cloudsuite.gears.fsm.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO representing a Logback log event.
 * 
 * @param timestamp
 *            the timestamp when the log event was created
 * @param level
 *            the log level
 * @param formattedMessage
 *            the formatted log message
 */
public record LogbackEventDto(@JsonProperty("timeStamp") Long timestamp, @JsonProperty("level") String level,
		@JsonProperty("formattedMessage") String formattedMessage) {}
