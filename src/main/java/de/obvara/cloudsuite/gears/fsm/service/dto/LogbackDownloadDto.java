package de.obvara.cloudsuite.gears.fsm.service.dto;

/**
 * DTO for Logback log file download containing the file content and name.
 *
 * @param logFile
 *            the log file content as byte array
 * @param fileName
 *            the name of the log file
 */
public record LogbackDownloadDto(byte[] logFile, String fileName) {
}
