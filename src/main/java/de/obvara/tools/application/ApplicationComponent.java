package de.obvara.tools.application;

/**
 * The application as a component: the prefix of its configuration properties and its version.
 */
public class ApplicationComponent {

	private static final ApplicationComponent instance = new ApplicationComponent("cloudsuite."); //$NON-NLS-1$

	public static ApplicationComponent get() {
		return instance;
	}

	private final String propertyPrefix;

	private ApplicationComponent(String propertyPrefix) {
		this.propertyPrefix = propertyPrefix;
	}

	/**
	 * @return the version from the manifest of the application's archive, or null when run
	 *         from classes that come with none
	 */
	public String getVersion() {
		return ApplicationComponent.class.getPackage().getImplementationVersion();
	}

	/**
	 * @return the name of the application's configuration property name ("data.dir" gives
	 *         "cloudsuite.data.dir")
	 */
	public String prefixProperty(String name) {
		return propertyPrefix + name;
	}
}
