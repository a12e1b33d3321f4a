package de.obvara.tools.infoset;

import de.obvara.tools.functor.Args;

import java.util.Iterator;

/**
 * The content of an element as args, taken when the adapter is created: each attribute is bound
 * to its string value, then each child element to an adapter of its own, or to its text if it has
 * neither attributes nor children. A later child replaces an earlier one of the same name.
 */
public class ElementArgsAdapter extends Args {

	public ElementArgsAdapter(IElement element) {
		for (String name : element.getAttributeNames()) {
			put(name, element.attributeValue(name, null));
		}
		for (Iterator<IElement> it = element.elementIterator(); it.hasNext();) {
			IElement child = it.next();
			if (child.getAttributeNames().isEmpty() && !child.elementIterator().hasNext()) {
				put(child.getName(), child.getText());
			} else {
				put(child.getName(), new ElementArgsAdapter(child));
			}
		}
	}
}
