package de.obvara.tools.event;

import java.util.Set;

/**
 * The source is asked to stop; a listener vetoes to deny.
 */
public class StopRequestedEvent extends Event {

	private static final long serialVersionUID = 1L;

	/**
	 * @param visited
	 *            The objects already asked, or null.
	 */
	public StopRequestedEvent(Object source, Set<?> visited) {
		super(source);
	}

}
