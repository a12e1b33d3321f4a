package de.obvara.tools.event;

/**
 * The kind of events a listener registers for: all events of the given class and its subclasses.
 */
public final class EventType {

	private final Class<? extends Event> eventClass;

	public EventType(Class<? extends Event> eventClass) {
		super();
		this.eventClass = eventClass;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EventType && ((EventType) obj).eventClass == eventClass;
	}

	@Override
	public int hashCode() {
		return eventClass.hashCode();
	}

	boolean matches(Event event) {
		return eventClass.isInstance(event);
	}

}
