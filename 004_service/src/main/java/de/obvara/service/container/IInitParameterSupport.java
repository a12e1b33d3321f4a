package de.obvara.service.container;

/**
 * An object configured with named init parameters.
 */
public interface IInitParameterSupport {

	/**
	 * @return The value of the init parameter or null.
	 */
	String getInitParameter(String name);

	String[] getInitParameterNames();

}
