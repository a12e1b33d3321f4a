/*
 * Holds the registered service containers in a list, synchronized on the registry instance, and
 * keeps at most one container per id. Registering first unregisters any container already under
 * the same id and then adds the new one. Each change fires a "containers" attribute-changed event
 * and reports a message through a ReplayReporter, to which every IReporter method is forwarded.
 */
package de.obvara.service.container;

import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.event.INotificationSupport;
import de.obvara.tools.message.IMessage;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.presentation.IPresentationSupport;
import de.obvara.tools.presentation.PresentationAdapter;
import de.obvara.tools.progress.IProgressMonitor;
import de.obvara.tools.reporter.IReporter;
import de.obvara.tools.reporter.IReporterSupport;
import de.obvara.tools.reporter.ReplayReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry to get and manage {@link IServiceContainerContainer} objects.
 */
public class StandardServiceContainerRegistry implements
		IServiceContainerRegistry, INotificationSupport, IReporterSupport,
		IReporter {
	private final static IMessageBundle Msg = PACKAGE.Messages;

	/**
	 * Guarded by the registry's own monitor. It never holds null, since registerServiceContainer
	 * dereferences the container before adding it.
	 */
	private final List<IServiceContainerContainer> containers;

	private final EventDispatcher dispatcher;

	private final ReplayReporter reporter;

	public StandardServiceContainerRegistry() {
		super();
		containers = new ArrayList<IServiceContainerContainer>();
		dispatcher = new EventDispatcher(this);
		reporter = new ReplayReporter(this);
	}

	/**
	 * @param event_type
	 * @param listener
	 * @see de.obvara.tools.event.INotificationSupport#addNotificationListener(de.obvara.tools.event.EventType,
	 *      de.obvara.tools.event.INotificationListener)
	 */
	public void addNotificationListener(EventType event_type,
			INotificationListener listener) {
		dispatcher.addNotificationListener(event_type, listener);
	}

	/**
	 * @param reporterToAdd
	 * @see de.obvara.tools.reporter.IReporterSupport#addReporter(de.obvara.tools.reporter.IReporter)
	 */
	public void addReporter(IReporter reporterToAdd) {
		reporter.addReporter(reporterToAdd);
	}

	/**
	 * @return an array with all current {@link IServiceContainerContainer}
	 *         objects
	 */
	public IServiceContainerContainer[] getServiceContainers() {
		// Returns a snapshot array, so callers may iterate while containers are registered or
		// removed.
		synchronized (this) {
			return containers
					.toArray(new IServiceContainerContainer[containers.size()]);
		}
	}

	/**
	 * A null id gives null; otherwise the first container with an equal id is returned.
	 */
	public IServiceContainerContainer lookupServiceContainer(String id) {
		if (id == null) {
			return null;
		}
		synchronized (this) {
			for (IServiceContainerContainer object : containers) {
				if (id.equals(object.getId())) {
					return object;
				}
			}
		}
		return null;
	}

	public void registerServiceContainer(IServiceContainerContainer container) {
		synchronized (this) {
			// Registering B with id "x" while A holds "x" removes A, firing its removal report and
			// event while the monitor is held (it is reentrant), and then adds B. With no match,
			// lookup returns null and removing null changes nothing.
			unregisterServiceContainer(lookupServiceContainer(container.getId()));
			containers.add(container);
		}
		// The add event is fired after the monitor is released, with null as old value and the
		// container as new.
		triggerChanged("containers", null, container);
		IPresentationSupport ps = PresentationAdapter.create(container, container.getId());
		reportMessage(Msg.getString("StandardServiceContainerRegistry.report.title"), Msg.getString("StandardServiceContainerRegistry.reportAddedContainer.message", new Object[]{
				ps.getLabel()
		}), 0);
	}

	/**
	 * @param event_type
	 * @param listener
	 * @see de.obvara.tools.event.INotificationSupport#removeNotificationListener(de.obvara.tools.event.EventType,
	 *      de.obvara.tools.event.INotificationListener)
	 */
	public void removeNotificationListener(EventType event_type,
			INotificationListener listener) {
		dispatcher.removeNotificationListener(event_type, listener);
	}

	/**
	 * @param reporterToRemove
	 * @see de.obvara.tools.reporter.IReporterSupport#removeReporter(de.obvara.tools.reporter.IReporter)
	 */
	public void removeReporter(IReporter reporterToRemove) {
		reporter.removeReporter(reporterToRemove);
	}

	/**
	 * @param message
	 * @param type
	 * @see de.obvara.tools.reporter.IReporter#reportActivityStart(de.obvara.tools.message.IMessage,
	 *      int)
	 */
	public IProgressMonitor reportActivityStart(IMessage message, int type) {
		return reporter.reportActivityStart(message, type);
	}

	/**
	 * @param source
	 * @param message
	 * @param error
	 * @param type
	 * @see de.obvara.tools.reporter.IReporter#reportError(java.lang.String,
	 *      java.lang.String, java.lang.Throwable, int)
	 */
	public void reportError(String source, String message, Throwable error,
			int type) {
		reporter.reportError(source, message, error, type);
	}

	/**
	 * @param source
	 * @param message
	 * @param type
	 * @see de.obvara.tools.reporter.IReporter#reportMessage(java.lang.String,
	 *      java.lang.String, int)
	 */
	public void reportMessage(String source, String message, int type) {
		reporter.reportMessage(source, message, type);
	}

	/**
	 * @param message
	 * @param type
	 * @see de.obvara.tools.reporter.IReporter#reportStatus(java.lang.String,
	 *      int)
	 */
	public void reportStatus(String message, int type) {
		reporter.reportStatus(message, type);
	}

	protected void triggerChanged(Object name, Object oldValue, Object newValue) {
		Event event = new AttributeChangedEvent(this, name, oldValue, newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event event) {
		dispatcher.triggerEvent(event);
	}

	public void unregisterServiceContainer(IServiceContainerContainer container) {
		boolean changed;
		synchronized (this) {
			changed = containers.remove(container);
		}
		// Only an actual removal reports and notifies; unlike registration, the message is
		// reported before the change event fires.
		if (changed) {
			IPresentationSupport ps = PresentationAdapter.create(container, container.getId());
			reportMessage(Msg.getString("StandardServiceContainerRegistry.report.title"), Msg.getString("StandardServiceContainerRegistry.reportRemovedContainer.message", new Object[]{
					ps.getLabel()
			}), 0);
			triggerChanged("containers", container, null);
		}
	}

}
