package de.obvara.tools.environment.file;

import java.io.File;

/**
 * The directories given by the Java system properties: the base and working directory is
 * "user.dir", the profile directory "user.home", the temporary directory "java.io.tmpdir".
 */
public class StandardFileEnvironment implements IFileEnvironment {

	@Override
	public File getBaseDir() {
		return new File(System.getProperty("user.dir")); //$NON-NLS-1$
	}

	@Override
	public File getProfileDir() {
		return new File(System.getProperty("user.home")); //$NON-NLS-1$
	}

	@Override
	public File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
	}

	@Override
	public File getWorkingDir() {
		return getBaseDir();
	}
}
