package de.obvara.tools.event;

/**
 * The source was resumed.
 */
public class ResumedEvent extends Event {

	private static final long serialVersionUID = 1L;

	public ResumedEvent(Object source) {
		super(source);
	}

}
