package de.obvara.tools.environment.file;

import java.io.File;

/**
 * The directories an application or component works with.
 */
public interface IFileEnvironment {

	/**
	 * The basic directory.
	 */
	File getBaseDir();

	/**
	 * The directory used for data files; unless told otherwise, the profile directory.
	 */
	default File getDataDir() {
		return getProfileDir();
	}

	/**
	 * The directory used for configuration files.
	 */
	File getProfileDir();

	/**
	 * The directory used to store temporary files.
	 */
	File getTempDir();

	/**
	 * The current working directory.
	 */
	File getWorkingDir();
}
