package de.obvara.spring.preferences;

import de.obvara.tools.preferences.IPreferences;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Preferences read from the Spring properties: the value of key in the node "a/b" is the property
 * "a.b.key". They are read only; the environment is set by Spring, this being a bean.
 */
public class SpringMappedPreferences implements IPreferences, EnvironmentAware {

	private Environment environment;

	private final String prefix;

	public SpringMappedPreferences() {
		this("", null); //$NON-NLS-1$
	}

	private SpringMappedPreferences(String prefix, Environment environment) {
		this.prefix = prefix;
		this.environment = environment;
	}

	/**
	 * Nothing to write.
	 */
	@Override
	public void flush() {
	}

	@Override
	public String get(String key, String defaultValue) {
		return environment.getProperty(prefix + key, defaultValue);
	}

	@Override
	public IPreferences node(String name) {
		return new SpringMappedPreferences(prefix + name.replace('/', '.') + ".", environment); //$NON-NLS-1$
	}

	@Override
	public void put(String key, String value) {
		throw new UnsupportedOperationException("Spring properties are read only"); //$NON-NLS-1$
	}

	/**
	 * Of a single scope, so its own restriction.
	 */
	@Override
	public IPreferences restrict(String scope) {
		return this;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}
}
