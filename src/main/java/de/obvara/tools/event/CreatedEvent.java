package de.obvara.tools.event;

/**
 * The source was created.
 */
public class CreatedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public CreatedEvent(Object source) {
		super(source);
	}

}
