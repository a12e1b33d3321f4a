package de.obvara.tools.event;

/**
 * The source was stopped.
 */
public class StoppedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public StoppedEvent(Object source) {
		super(source);
	}

}
