package de.obvara.tools.environment.file;

/**
 * Holds the file environment shared by the whole application.
 */
public class FileEnvironment {

	private static volatile IFileEnvironment shared;

	/**
	 * The shared file environment, null until {@link #setShared(IFileEnvironment)} was called.
	 */
	public static IFileEnvironment get() {
		return shared;
	}

	public static void setShared(IFileEnvironment environment) {
		shared = environment;
	}

	private FileEnvironment() {
	}
}
