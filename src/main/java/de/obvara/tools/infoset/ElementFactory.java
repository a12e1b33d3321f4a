/*
 * Builds plain in-memory elements and documents through one shared factory instance. An element
 * keeps its attributes in insertion order and its children in a list, in the order they were
 * created. Children are found by name with a linear scan, and several may share a name. A document
 * only stores the root element and string evaluator it is given.
 */
package de.obvara.tools.infoset;

import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorAccess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates in-memory elements and documents.
 */
public class ElementFactory {

	private static class Document implements IDocument, IStringEvaluatorAccess {

		private IElement rootElement;

		private IStringEvaluator stringEvaluator;

		@Override
		public void setRootElement(IElement element) {
			this.rootElement = element;
		}

		@Override
		public void setStringEvaluator(IStringEvaluator evaluator) {
			this.stringEvaluator = evaluator;
		}
	}

	private static class Element implements IElement {

		/**
		 * Insertion order is kept, so getAttributeNames lists attributes in the order first set;
		 * setting an existing name again keeps its place.
		 */
		private final Map<String, String> attributes = new LinkedHashMap<>();

		private final List<IElement> elements = new ArrayList<>();

		private String name;

		private String text;

		Element(String name) {
			this.name = name;
		}

		@Override
		public String attributeValue(String attributeName, String defaultValue) {
			String value = attributes.get(attributeName);
			return value == null ? defaultValue : value;
		}

		@Override
		public IElement element(String elementName) {
			for (IElement element : elements) {
				// Returns the first child of that name; later ones of the same name are reached
				// only through elementIterator(String).
				if (elementName.equals(element.getName())) {
					return element;
				}
			}
			return null;
		}

		@Override
		public Iterator<IElement> elementIterator() {
			// Live iterator over the child list: calling newElementMapped while iterating makes
			// the next step throw ConcurrentModificationException.
			return elements.iterator();
		}

		@Override
		public Iterator<IElement> elementIterator(String elementName) {
			List<IElement> result = new ArrayList<>();
			for (IElement element : elements) {
				if (elementName.equals(element.getName())) {
					result.add(element);
				}
			}
			return result.iterator();
		}

		@Override
		public List<String> getAttributeNames() {
			return new ArrayList<>(attributes.keySet());
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public IElement newElementMapped(String elementName) {
			IElement element = new Element(elementName);
			elements.add(element);
			return element;
		}

		@Override
		public void setAttributeValue(String attributeName, String value) {
			// A null value removes the attribute, so attributeValue then returns the default.
			if (value == null) {
				attributes.remove(attributeName);
			} else {
				attributes.put(attributeName, value);
			}
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setText(String text) {
			this.text = text;
		}
	}

	private static final ElementFactory instance = new ElementFactory();

	public static ElementFactory get() {
		return instance;
	}

	private ElementFactory() {
	}

	public IDocument createDocument() {
		return new Document();
	}

	public IElement createElement(String name) {
		return new Element(name);
	}
}
