package de.obvara.tools.infoset;

/**
 * A document holding one root element.
 */
public interface IDocument {

	void setRootElement(IElement element);
}
