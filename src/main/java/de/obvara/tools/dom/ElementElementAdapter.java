/*
 * Lets code written against IElement read and change a DOM element in place. Each lookup walks the
 * live DOM children again and wraps every match in a new adapter with the same namespace settings,
 * so an adapter holds no state beyond the element and those settings. The namespace flag decides
 * whether names are local names in namespaceURI or plain node names.
 */
package de.obvara.tools.dom;

import de.obvara.tools.infoset.IElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOM element seen as an {@link IElement}. Changes go to the DOM element. If namespaceAware,
 * names are local names and new elements and attributes are in namespaceURI; otherwise names are
 * the qualified names as written.
 */
public class ElementElementAdapter implements IElement {

	private final Element element;

	private final boolean namespaceAware;

	private final String namespaceURI;

	public ElementElementAdapter(Element element, boolean namespaceAware, String namespaceURI) {
		super();
		this.element = element;
		this.namespaceAware = namespaceAware;
		this.namespaceURI = namespaceURI;
	}

	@Override
	public String attributeValue(String name, String defaultValue) {
		Attr attr = namespaceAware ? element.getAttributeNodeNS(namespaceURI, name) : element.getAttributeNode(name);
		return attr == null ? defaultValue : attr.getValue();
	}

	/**
	 * Collects only direct element children, skipping text and comment nodes, whose name matches;
	 * a null name matches every element. Document order is kept, and the list is a snapshot, so
	 * DOM changes made later do not reach an iterator built from it.
	 */
	private List<IElement> children(String name) {
		List<IElement> result = new ArrayList<IElement>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(nameOf(node)))) {
				result.add(new ElementElementAdapter((Element) node, namespaceAware, namespaceURI));
			}
		}
		return result;
	}

	@Override
	public IElement element(String name) {
		// The first matching child in document order wins; null when none matches.
		List<IElement> children = children(name);
		return children.isEmpty() ? null : children.get(0);
	}

	@Override
	public Iterator<IElement> elementIterator() {
		return children(null).iterator();
	}

	@Override
	public Iterator<IElement> elementIterator(String name) {
		return children(name).iterator();
	}

	@Override
	public List<String> getAttributeNames() {
		List<String> result = new ArrayList<String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			result.add(nameOf(attributes.item(i)));
		}
		return result;
	}

	@Override
	public String getName() {
		return nameOf(element);
	}

	@Override
	public String getText() {
		return element.getTextContent();
	}

	/**
	 * With namespaces on, a prefixed name such as "x:item" compares as "item".
	 */
	private String nameOf(Node node) {
		return namespaceAware ? node.getLocalName() : node.getNodeName();
	}

	@Override
	public IElement newElementMapped(String name) {
		Element child = namespaceAware ? element.getOwnerDocument().createElementNS(namespaceURI, name)
				: element.getOwnerDocument().createElement(name);
		element.appendChild(child);
		return new ElementElementAdapter(child, namespaceAware, namespaceURI);
	}

	@Override
	public void setAttributeValue(String name, String value) {
		// A null value removes the attribute rather than setting it, so callers clear a value by
		// passing null.
		if (namespaceAware) {
			if (value == null) {
				element.removeAttributeNS(namespaceURI, name);
			} else {
				element.setAttributeNS(namespaceURI, name, value);
			}
		} else {
			if (value == null) {
				element.removeAttribute(name);
			} else {
				element.setAttribute(name, value);
			}
		}
	}

	@Override
	public void setName(String name) {
		// Without namespaces the URI passed is null, so the renamed element has no namespace, as
		// in newElementMapped.
		element.getOwnerDocument().renameNode(element, namespaceAware ? namespaceURI : null, name);
	}

	@Override
	public void setText(String text) {
		element.setTextContent(text);
	}
}
