package de.obvara.tools.event;

/**
 * The source was started.
 */
public class StartedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public StartedEvent(Object source) {
		super(source);
	}

}
