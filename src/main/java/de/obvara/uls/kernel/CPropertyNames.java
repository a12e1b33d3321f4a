package de.obvara.uls.kernel;

/**
 * Defaults for the servlet properties of the container, which implements this interface.
 */
public interface CPropertyNames {

	/**
	 * The default value of the servlet init parameter "SourceEncoding". null keeps the request's
	 * own encoding.
	 */
	public static final String DEFAULT_SOURCEENCODING = null;

	/**
	 * The default value of the servlet init parameter "DestinationEncoding".
	 */
	public static final String DEFAULT_DESTINATIONENCODING = null;

}
