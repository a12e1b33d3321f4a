package de.obvara.tools.infoset;

import java.util.Iterator;
import java.util.List;

/**
 * A configuration element: a name, attributes with string values, child elements in order, and
 * text.
 */
public interface IElement {

	/**
	 * @return the value of the attribute, or defaultValue if it is not set
	 */
	String attributeValue(String name, String defaultValue);

	/**
	 * @return the first child element named name, or null
	 */
	IElement element(String name);

	/**
	 * @return the text of the first child element named name, or null if there is none
	 */
	default String elementText(String name) {
		IElement child = element(name);
		return child == null ? null : child.getText();
	}

	/**
	 * @return all child elements, in order
	 */
	Iterator<IElement> elementIterator();

	/**
	 * @return the child elements named name, in order
	 */
	Iterator<IElement> elementIterator(String name);

	/**
	 * @return the names of the attributes that are set, in the order they were first set
	 */
	List<String> getAttributeNames();

	String getName();

	/**
	 * @return the text, or null
	 */
	String getText();

	/**
	 * Appends a new child element named name.
	 *
	 * @return the new child
	 */
	IElement newElementMapped(String name);

	/**
	 * Sets the attribute; a null value removes it.
	 */
	void setAttributeValue(String name, String value);

	void setName(String name);

	void setText(String text);
}
