package de.obvara.claptz.impl;

import de.obvara.tools.infoset.IElement;

/**
 * What an installer is to do with one element of an extension, and the object attached to the
 * element so far (null if none).
 */
public class ExtensionOperation {

	enum Kind {
		/** The element has no object yet. */
		INSERT,
		/** The element has an object, which is to follow the element. */
		UPDATE,
		/** The element is gone from the extension, its object is to go too. */
		DELETE
	}

	private final IElement element;

	private final Kind kind;

	private final Object object;

	ExtensionOperation(Kind kind, IElement element, Object object) {
		this.kind = kind;
		this.element = element;
		this.object = object;
	}

	IElement getElement() {
		return element;
	}

	Kind getKind() {
		return kind;
	}

	public Object getObject() {
		return object;
	}
}
