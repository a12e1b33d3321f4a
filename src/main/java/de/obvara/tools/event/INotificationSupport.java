/*
 * Register and remove listeners by EventType; EventDispatcher removes one matching registration
 * per call.
 */
package de.obvara.tools.event;

/**
 * A source of events.
 */
public interface INotificationSupport {

	void addNotificationListener(EventType type, INotificationListener listener);

	void removeNotificationListener(EventType type, INotificationListener listener);

}
