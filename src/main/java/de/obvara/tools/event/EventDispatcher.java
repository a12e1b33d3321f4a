package de.obvara.tools.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to the listeners registered for their type, synchronously and in registration
 * order.
 */
public class EventDispatcher implements INotificationSupport, INotificationListener {

	private static final class Registration {
		private final EventType type;

		private final INotificationListener listener;

		private Registration(EventType type, INotificationListener listener) {
			this.type = type;
			this.listener = listener;
		}
	}

	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	/**
	 * @param source
	 *            The object whose events are dispatched.
	 */
	public EventDispatcher(Object source) {
		super();
	}

	@Override
	public void addNotificationListener(EventType type, INotificationListener listener) {
		registrations.add(new Registration(type, listener));
	}

	/**
	 * Deliver an event received from elsewhere to my listeners.
	 */
	@Override
	public void handleEvent(Event event) {
		triggerEvent(event);
	}

	/**
	 * Removes one registration of the listener for the type.
	 */
	@Override
	public void removeNotificationListener(EventType type, INotificationListener listener) {
		for (Registration registration : registrations) {
			if (registration.listener == listener && registration.type.equals(type)) {
				registrations.remove(registration);
				return;
			}
		}
	}

	/**
	 * Deliver the event to my listeners registered for its type.
	 */
	public void triggerEvent(Event event) {
		for (Registration registration : registrations) {
			if (registration.type.matches(event)) {
				registration.listener.handleEvent(event);
			}
		}
	}

}
