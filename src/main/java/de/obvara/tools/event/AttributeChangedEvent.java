package de.obvara.tools.event;

/**
 * An attribute of the source changed.
 */
public class AttributeChangedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public AttributeChangedEvent(Object source, Object attribute, Object oldValue, Object newValue) {
		super(source);
	}

}
