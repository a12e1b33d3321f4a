/*
 * Callback that EventDispatcher calls synchronously for each matching event it delivers.
 */
package de.obvara.tools.event;

/**
 * Receives events.
 */
public interface INotificationListener {

	void handleEvent(Event event);

}
