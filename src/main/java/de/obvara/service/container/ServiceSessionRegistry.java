/*
 * Keeps the live service container sessions in a list guarded by one lock object and disposes
 * sessions found expired. An ExpirationWatchdog reads snapshots of the list through a holder and
 * disposes expired sessions, while lookupSession and getSessions also dispose any expired session
 * they meet. Registering and unregistering fire "sessions" attribute-changed events, log, and
 * report a message through the ReplayReporter that all IReporter calls are forwarded to.
 */
package de.obvara.service.container;

import de.obvara.tools.component.ExpirationWatchdog;
import de.obvara.tools.component.IExpirationSupport;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.message.IMessage;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.presentation.IPresentationSupport;
import de.obvara.tools.presentation.PresentationAdapter;
import de.obvara.tools.progress.IProgressMonitor;
import de.obvara.tools.reporter.IReporter;
import de.obvara.tools.reporter.IReporterSupport;
import de.obvara.tools.reporter.ReplayReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The standard implementation of an {@link IServiceContainerSessionRegistry}.
 * 
 */
public class ServiceSessionRegistry implements IServiceContainerSessionRegistry,
		IReporterSupport, IReporter {
	private static final IMessageBundle Msg = PACKAGE.Messages;

	private static final Logger Log = LoggerFactory
			.getLogger(ServiceSessionRegistry.class);

	private final EventDispatcher dispatcher;

	private final ExpirationWatchdog watchdog;

	private final List<IServiceContainerSession> sessions;

	private final ReplayReporter reporter;

	/**
	 * Guards every access to sessions, including the watchdog's holder callbacks.
	 */
	private final Object lock = new Object();

	public ServiceSessionRegistry() {
		super();
		this.dispatcher = new EventDispatcher(this);
		this.sessions = new ArrayList<IServiceContainerSession>();
		this.reporter = new ReplayReporter(this);
		// getResources hands the watchdog a copy, so it can walk the sessions without holding the
		// lock.
		watchdog = new ExpirationWatchdog(new ExpirationWatchdog.IResourceHolder() {
			public void expire(de.obvara.tools.component.IExpirationSupport resource) {
				// dispose the expired session
				((IServiceContainerSession)resource).dispose();
			}

			public int getResourceCount() {
				synchronized (lock) {
					return sessions.size();
				}
			}

			public List<IExpirationSupport> getResources() {
				synchronized (lock) {
					return new ArrayList<IExpirationSupport>(sessions);
				}
			}
		});
		// Interval given as 10 * 1000.
		watchdog.setCleanupInterval(10 * 1000);
	}

	public void addNotificationListener(EventType type,
			INotificationListener listener) {
		dispatcher.addNotificationListener(type, listener);
	}

	public void addReporter(IReporter reporterToAdd) {
		reporter.addReporter(reporterToAdd);
	}

	/**
	 * Linear search returning the first session with an equal id; sessionId must not be null,
	 * which lookupSession checks.
	 */
	protected IServiceContainerSession basicLookupSession(String sessionId) {
		synchronized (lock) {
			for (Iterator<IServiceContainerSession> iterator = sessions
					.iterator(); iterator.hasNext();) {
				IServiceContainerSession session = iterator.next();
				if (sessionId.equals(session.getId())) {
					return session;
				}
			}
		}
		return null;
	}

	public IServiceContainerSession[] getSessions() {
		List<IServiceContainerSession> tempSessions;
		synchronized (lock) {
			tempSessions = new ArrayList<IServiceContainerSession>(sessions);
		}
		// Expiry checks and disposal run on the snapshot outside the lock; it.remove drops a
		// session from the returned copy only.
		for (Iterator<IServiceContainerSession> it = tempSessions.iterator(); it
				.hasNext();) {
			IServiceContainerSession session = it.next();
			if (session.isExpired()) {
				session.dispose();
				it.remove();
			}
		}
		return tempSessions.toArray(new IServiceContainerSession[tempSessions
				.size()]);
	}

	public IServiceContainerSession lookupSession(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		IServiceContainerSession session = basicLookupSession(sessionId);
		// An expired session is disposed and reported as not found.
		if (session != null && session.isExpired()) {
			session.dispose();
			session = null;
		}
		return session;
	}

	public void registerSession(IServiceContainerSession session) {
		synchronized (lock) {
			sessions.add(session);
			// Wakes the watchdog while still holding the lock, right after the list grows.
			watchdog.wake();
		}
		// Events, logging and the report run outside the lock; the change event carries null as
		// old value and the session as new.
		triggerChanged("sessions", null, session);
		Log.info("session " + session.getId() + " registered");
		IPresentationSupport ps = PresentationAdapter.create(session,
				session.getId());
		reportMessage(Msg.getString("ServiceSessionRegistry.report.title"),
				Msg.getString(
						"ServiceSessionRegistry.reportAdded", 
						new Object[] { ps.getLabel() }), 0);
		
	}

	public void removeNotificationListener(EventType type,
			INotificationListener listener) {
		dispatcher.removeNotificationListener(type, listener);
	}

	public void removeReporter(IReporter reporterToRemove) {
		reporter.removeReporter(reporterToRemove);
	}

	public IProgressMonitor reportActivityStart(IMessage message, int style) {
		return reporter.reportActivityStart(message, style);
	}

	public void reportError(String source, String message, Throwable t,
			int style) {
		reporter.reportError(source, message, t, style);
	}

	public void reportMessage(String source, String message, int style) {
		reporter.reportMessage(source, message, style);
	}

	public void reportStatus(String message, int style) {
		reporter.reportStatus(message, style);
	}

	/**
	 * Nothing to start; the watchdog is set up in the constructor.
	 */
	protected void start() {
	}

	protected void stop() {
		List<IServiceContainerSession> tempSessions;
		synchronized (lock) {
			// A copy is disposed so the list may change while sessions are disposed.
			tempSessions = new ArrayList<IServiceContainerSession>(sessions);
		}
		for (IServiceContainerSession session : tempSessions) {
			session.dispose();
		}
	}

	protected void triggerChanged(Object name, Object oldValue, Object newValue) {
		Event event = new AttributeChangedEvent(this, name, oldValue, newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event event) {
		dispatcher.triggerEvent(event);
	}

	public void unregisterSession(IServiceContainerSession session) {
		boolean changed;
		synchronized (lock) {
			// Removes one occurrence; an unknown session yields false and produces no event, log
			// entry or report.
			changed = sessions.remove(session);
		}
		if (changed) {
			triggerChanged("sessions", session, null);
			Log.info("session " + session.getId() + " unregistered");			
			IPresentationSupport ps = PresentationAdapter.create(session,
					session.getId());
			reportMessage(Msg.getString("ServiceSessionRegistry.report.title"),
					Msg.getString(
							"ServiceSessionRegistry.reportRemoved", 
							new Object[] { ps.getLabel() }), 0);

		}
	}
}
