/*
 * Marker event with only a source, selected by listeners through EventType.
 */
package de.obvara.tools.event;

/**
 * The source was suspended.
 */
public class SuspendedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public SuspendedEvent(Object source) {
		super(source);
	}

}
