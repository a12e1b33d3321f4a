package de.obvara.claptz;

/**
 * The instrument registry could not do what was asked.
 */
public class InstrumentRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstrumentRegistryException(String message) {
		super(message);
	}
}
