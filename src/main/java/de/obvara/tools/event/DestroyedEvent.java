/*
 * Marker event with only a source; listeners select it by its class.
 */
package de.obvara.tools.event;

/**
 * The source was destroyed.
 */
public class DestroyedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public DestroyedEvent(Object source) {
		super(source);
	}

}
