package de.obvara.tools.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers events to the listeners registered for their type, synchronously and in registration
 * order. A failing listener is logged and does not stop the delivery.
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

	private static final Logger Log = LoggerFactory.getLogger(EventDispatcher.class);

	private final Object source;

	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	/**
	 * @param source
	 *            The object whose events are dispatched.
	 */
	public EventDispatcher(Object source) {
		super();
		this.source = source;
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
				try {
					registration.listener.handleEvent(event);
				} catch (RuntimeException e) {
					Log.warn("listener {} failed on event {} of {}", registration.listener, event, source, e);
				}
			}
		}
	}

}
