package de.obvara.tools.infoset;

/**
 * An object could not be written into an element.
 */
public class ElementSerializationException extends Exception {

	private static final long serialVersionUID = 1L;
}
