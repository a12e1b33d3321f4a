package de.obvara.tools.event;

import java.util.EventObject;

/**
 * An event fired by a source to its {@link INotificationListener}s. A listener may veto it; the
 * source decides what a veto means.
 */
public class Event extends EventObject {

	private static final long serialVersionUID = 1L;

	private volatile boolean vetoed = false;

	public Event(Object source) {
		super(source);
	}

	public boolean isVetoed() {
		return vetoed;
	}

	public void veto() {
		vetoed = true;
	}

}
