package de.obvara.cloudsuite.gears.fsm.initializer;

import de.obvara.tools.application.ApplicationComponent;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.environment.file.StandardFileEnvironment;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.string.StringTools;

import java.io.File;
import java.io.IOException;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * A Spring environment configuration driven implementation for the
 * {@link IFileEnvironment}.
 * 
 */
public class SpringServerFileEnvironment implements IFileEnvironment {

	/**
	 * The user.dir and user.home keys are read from the Spring environment without the application
	 * prefix.
	 */
	public static final String PROP_USER_DIR = "user.dir";

	public static final String PROP_USER_HOME = "user.home";

	/**
	 * A configuration property that will be used to determine the temporary file
	 * directory.
	 */
	private static final String PROP_TEMP_DIR = "temp.dir";

	/**
	 * A configuration property that will be used to determine the configuration
	 * file directory. It also determines the default location for data files.
	 */
	private static final String PROP_PROFILE_DIR = "profile.dir";

	/**
	 * A configuration property that will be used to determine the data file
	 * directory.
	 */
	private static final String PROP_DATA_DIR = "data.dir";

	/**
	 * A configuration property that will be used to determine the base directory.
	 */
	private static final String PROP_BASE_DIR = "base.dir";

	private final ConfigurableEnvironment environment;

	/**
	 * This environment supplies the base, profile and temp directories whenever the matching
	 * property is missing or empty.
	 */
	private final IFileEnvironment defaultEnvironment = new StandardFileEnvironment();

	/**
	 * The {@link File} instances are created lazily and cached.
	 */
	private File baseDir;

	private File profileDir;

	private File dataDir;

	private File tempDir;

	private File workingDir;

	public SpringServerFileEnvironment(ConfigurableEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * The property name is prefixed through ApplicationComponent. The directory is returned as
	 * configured and not created here.
	 */
	protected File createBaseDir() {
		String propName = ApplicationComponent.get().prefixProperty(PROP_BASE_DIR);
		String dirName = environment.getProperty(propName);
		if (StringTools.isEmpty(dirName)) {
			return defaultEnvironment.getBaseDir();
		}
		return new File(dirName);
	}

	/**
	 * Unless data.dir is set, data files share the profile directory.
	 */
	protected File createDataDir() {
		String propName = ApplicationComponent.get().prefixProperty(PROP_DATA_DIR);
		String dirName = environment.getProperty(propName);
		if (StringTools.isEmpty(dirName)) {
			return getProfileDir();
		}
		return new File(dirName);
	}

	/**
	 * This is the only directory created on demand. If the path exists but is not a directory, or
	 * creating it fails, the user.home directory is used instead.
	 */
	protected File createProfileDir() {
		String dirName = null;
		String propName = ApplicationComponent.get().prefixProperty(PROP_PROFILE_DIR);
		dirName = environment.getProperty(propName);
		if (StringTools.isEmpty(dirName)) {
			return defaultEnvironment.getProfileDir();
		}
		// The path is trimmed before use, so stray whitespace in the property does not end up in
		// the directory name.
		dirName = FileTools.trimPath(dirName);
		File dir = new File(dirName);
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				// not a directory, fall back to the user home
				dir = new File(environment.getProperty(PROP_USER_HOME));
			}
		} else {
			try {
				FileTools.mkdirs(dir);
			} catch (IOException e) {
				// if we cannot create the profile dir, fall back to the user home
				dir = new File(environment.getProperty(PROP_USER_HOME));
			}
		}
		return dir;
	}

	protected File createTempDir() {
		String propName = ApplicationComponent.get().prefixProperty(PROP_TEMP_DIR);
		String dirName = environment.getProperty(propName);
		if (StringTools.isEmpty(dirName)) {
			return defaultEnvironment.getTempDir();
		}
		return new File(dirName);
	}

	/**
	 * The basic directory for the application.
	 * 
	 * @return The basic directory
	 */
	@Override
	public File getBaseDir() {
		if (baseDir == null) {
			baseDir = createBaseDir();
		}
		return baseDir;
	}

	/**
	 * The directory used for data files.
	 * 
	 * @return The data directory.
	 * 
	 */
	@Override
	public File getDataDir() {
		if (dataDir == null) {
			dataDir = createDataDir();
		}
		return dataDir;
	}

	/**
	 * The directory used for configuration files.
	 * 
	 * @return The configuration directory.
	 */
	@Override
	public File getProfileDir() {
		// The first result is cached, so later changes to the property are not seen.
		if (profileDir == null) {
			profileDir = createProfileDir();
		}
		return profileDir;
	}

	/**
	 * The directory used to store temporary files.
	 * 
	 * @return The temporary directory.
	 */
	@Override
	public File getTempDir() {
		if (tempDir == null) {
			tempDir = createTempDir();
		}
		return tempDir;
	}

	/**
	 * The current working dir, which is the base directory.
	 * 
	 * @return The current working directory.
	 */
	public File getWorkingDir() {
		// The working directory is always the base directory and is cached separately.
		if (workingDir == null) {
			workingDir = getBaseDir();
		}
		return workingDir;
	}
}
