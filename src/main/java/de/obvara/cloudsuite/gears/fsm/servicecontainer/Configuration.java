/*
 * Binds a JSON configuration with a required "monitor" section and a required "service" section
 * into immutable records. Construction rejects a missing section or a missing service implementor
 * with IllegalArgumentException. Every monitor setting is a boxed or String type, so it stays null
 * when its key is absent.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.jackson.JavaToArgsConverter;

public record Configuration(@JsonProperty("monitor") ContainerConfig container,
		@JsonProperty("service") ServiceConfig service) {

	/**
	 * Jackson builds records through the canonical constructor, so these checks also run during
	 * deserialization and a missing section fails the whole read.
	 */
	public Configuration {
		if (container == null) {
			throw new IllegalArgumentException("Monitor node must not be null");
		}

		if (service == null) {
			throw new IllegalArgumentException("Service node must not be null");
		}
	}

	/**
	 * Holds the flat set of directory-monitor options. The JsonAlias entries also accept the
	 * camel-case spellings, such as errorFileName next to errorFilename, when reading, while
	 * writing uses the JsonProperty names.
	 */
	public record ContainerConfig(@JsonProperty("attachmentExtension") String attachmentExtension,
			@JsonProperty("deleteAfter") Integer deleteAfter,
			@JsonProperty("deleteImmediately") Boolean deleteImmediately,
			@JsonProperty("deleteSubdirectories") Boolean deleteSubdirectories,
			@JsonProperty("discardInput") Boolean discardInput, @JsonProperty("errorDir") String errorDir,
			@JsonProperty("errorFilename") @JsonAlias("errorFileName") String errorFileName,
			@JsonProperty("errorFilenameCollision") @JsonAlias("errorFileNameCollision") String errorFileNameCollision,
			@JsonProperty("lockMonitorDir") Boolean lockMonitorDir,
			@JsonProperty("monitorDelay") Integer monitorDelay, @JsonProperty("monitorDir") String monitorDir,
			@JsonProperty("monitorExcludePattern") String monitorExcludePattern,
			@JsonProperty("monitorExtension") String monitorExtension,
			@JsonProperty("monitorPattern") String monitorPattern, @JsonProperty("outputDir") String outputDir,
			@JsonProperty("outputFilename") @JsonAlias("outputFileName") String outputFileName,
			@JsonProperty("outputFilenameCollision") @JsonAlias("outputFileNameCollision") String outputFileNameCollision,
			@JsonProperty("packetGlobalErrorHandling") Boolean packetGlobalErrorHandling,
			@JsonProperty("packetMarker") String packetMarker, @JsonProperty("packetLogFile") String packetLogFile,
			@JsonProperty("scanSubDir") Boolean scanSubDir, @JsonProperty("tempDir") String tempDir,
			@JsonProperty("testDelay") Integer testDelay,
			@JsonProperty("transparentExtension") String transparentExtension,
			@JsonProperty("transparentFiles") Boolean transparentFiles,
			@JsonProperty("transparentPattern") String transparentPattern, @JsonProperty("poolSize") Integer poolSize,
			@JsonProperty("autostart") Boolean autostart, @JsonProperty("rootDir") String rootDir) {

	}

	/**
	 * Names the implementing class and carries its arguments. JavaToArgsConverter turns the parsed
	 * "args" value into an IArgs tree.
	 */
	public record ServiceConfig(@JsonProperty("implementor") String implementor,
			@JsonProperty("args") @JsonDeserialize(converter = JavaToArgsConverter.class) IArgs args) {
		/**
		 * Only implementor is checked here, so args may be null.
		 */
		public ServiceConfig {
			if (implementor == null) {
				throw new IllegalArgumentException("implementor must not be null");
			}
		}
	}
}
