package de.obvara.tools.event;

/**
 * An attribute of the source changed.
 */
public class AttributeChangedEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final transient Object attribute;

	private final transient Object oldValue;

	private final transient Object newValue;

	public AttributeChangedEvent(Object source, Object attribute, Object oldValue, Object newValue) {
		super(source);
		this.attribute = attribute;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getAttribute() {
		return attribute;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

}
