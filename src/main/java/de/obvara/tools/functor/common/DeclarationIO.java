package de.obvara.tools.functor.common;

import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.Iterator;

/**
 * Reads declaration blocks from elements.
 */
public class DeclarationIO {

	public DeclarationIO() {
	}

	/**
	 * Adds to block one declaration for each child of element, from the child's attributes
	 * "name" and "value" (the value template), e.g. &lt;arg name="id" value="${config.id}"/&gt;.
	 *
	 * @throws ObjectCreationException
	 *             when a child has no name
	 */
	public void deserializeDeclarationBlock(DeclarationBlock block, IElement element)
			throws ObjectCreationException {
		for (Iterator<IElement> it = element.elementIterator(); it.hasNext();) {
			IElement child = it.next();
			String name = child.attributeValue("name", null); //$NON-NLS-1$
			if (name == null) {
				throw new ObjectCreationException("declaration '" + child.getName() + "' has no name"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			block.add(name, child.attributeValue("value", null)); //$NON-NLS-1$
		}
	}
}
