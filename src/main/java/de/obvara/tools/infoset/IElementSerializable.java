package de.obvara.tools.infoset;

/**
 * An object that writes its state into an element, in the form its configure reads.
 */
public interface IElementSerializable {

	void serialize(IElement element) throws ElementSerializationException;

	/**
	 * Writes the state into a new child element named name.
	 */
	default void serialize(IElement element, String name) throws ElementSerializationException {
		serialize(element.newElementMapped(name));
	}
}
