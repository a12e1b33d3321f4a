package de.obvara.service.api;

/**
 * A configuration made of named init parameters.
 */
public interface IConfig {

	/**
	 * The value of the init parameter, or null if it is not set.
	 */
	String getInitParameter(String name);

	String[] getInitParameterNames();

}
