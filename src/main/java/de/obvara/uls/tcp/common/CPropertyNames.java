package de.obvara.uls.tcp.common;

/**
 * Property names and defaults shared by the TCP listener classes, which implement this interface.
 */
interface CPropertyNames {

	/**
	 * The default port definition string.
	 */
	public static final String DEFAULT_PORTDEFINITION = "1000-1999";

	/**
	 * The basic port definition property
	 */
	public static final String NAME_PORTDEFINITION = "Port";

}
