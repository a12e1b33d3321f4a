/*
 * Keeps the live sessions in a list guarded by one lock, and on each add or remove sends an
 * attribute-changed "sessions" event to listeners and a report message. A watchdog removes expired
 * sessions through the same unregister path, so they produce the same event and report. Lookups
 * dispose an expired session and return null without removing it from the list themselves.
 * Listener calls, logging and reporting run after the lock is released.
 */
package de.obvara.uls.container;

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
import de.obvara.tools.reporter.IReporter;
import de.obvara.tools.reporter.ReplayReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for ULS session instances
 */
public class ULSSessionRegistry {
	static private final IMessageBundle Msg = de.obvara.uls.kernel.PACKAGE.Messages;

	static final private Logger Log = LoggerFactory
			.getLogger(ULSSessionRegistry.class);

	final private EventDispatcher dispatcher = new EventDispatcher(this);

	/**
	 * The holder reads sessions and lock only when called, not when it is built, so declaring them
	 * below this field works; getResources returns a copy the watchdog can walk while sessions
	 * change.
	 */
	final private ExpirationWatchdog watchdog = new ExpirationWatchdog(
			new ExpirationWatchdog.IResourceHolder() {

				public void expire(IExpirationSupport resource) {
					// The cast holds because every resource handed out comes from the sessions
					// list.
					unregisterSession((ULSSession) resource);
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

	final private List<ULSSession> sessions = new ArrayList<ULSSession>();

	final private ReplayReporter reporter = new ReplayReporter(this);

	final private Object lock = new Object();

	public ULSSessionRegistry() {
		super();
		// Sets the cleanup interval once, before any session can be registered.
		watchdog.setCleanupInterval(10000);
	}

	public void addNotificationListener(EventType pEventType,
			INotificationListener pListener) {
		dispatcher.addNotificationListener(pEventType, pListener);
	}

	public void addReporter(IReporter pReporter) {
		reporter.addReporter(pReporter);
	}

	/**
	 * Linear scan returning the first session whose id matches, or null; id must be non-null since
	 * id.equals is called on it.
	 */
	protected ULSSession basicLookupSession(String id) {
		synchronized (lock) {
			for (Iterator iterator = sessions.iterator(); iterator.hasNext();) {
				ULSSession session = (ULSSession) iterator.next();
				if (id.equals(session.getId())) {
					return session;
				}
			}
		}
		return null;
	}

	/**
	 * @return The sessions for the container.
	 */
	public ULSSession[] getSessions() {
		synchronized (lock) {
			// Returns an array copy so callers can iterate without holding the lock.
			return sessions.toArray(new ULSSession[sessions
					.size()]);
		}
	}

	/**
	 * Find the session for the given id. If the session has expired, it will be
	 * disposed and <code>null</code> will be returned instead.
	 * 
	 * @param id
	 *            A unique id for the container wide scope.
	 * 
	 * @return The session or <code>null</code>.
	 */
	public ULSSession lookupSession(String id) {
		// Needed because basicLookupSession calls id.equals and would throw on null.
		if (id == null)
			return null;
		ULSSession session = basicLookupSession(id);
		if (session != null) {
			// An expired session is disposed here but stays in the list until unregisterSession
			// removes it.
			if (session.isExpired()) {
				session.dispose();
				session = null;
			}
		}
		return session;
	}

	public void registerSession(ULSSession session) {
		synchronized (lock) {
			// The list accepts the same session twice; each unregister call then removes only one
			// entry.
			sessions.add(session);
			watchdog.wake();
		}
		// Runs outside the lock so listeners and reporters can call back into the registry without
		// blocking others.
		triggerChanged("sessions", null, session);
		Log.info("session " + session.getId() + " registered");
		IPresentationSupport ps = PresentationAdapter.create(session, session
				.getId());
		reportMessage(Msg.getString("ServiceSessionRegistry.report.title"),
				Msg.getString("ServiceSessionRegistry.reportPoolAdded", //$NON-NLS-1$
						ps.getLabel()), 0);
	}

	public void removeNotificationListener(EventType pEventType,
			INotificationListener pListener) {
		dispatcher.removeNotificationListener(pEventType, pListener);
	}

	public void removeReporter(IReporter pReporter) {
		reporter.removeReporter(pReporter);
	}

	public void reportActivityStart(IMessage activity, float total, int style) {
		reporter.reportActivityStart(activity, style);
	}

	public void reportError(String title, String message, Throwable t,
			int category) {
		reporter.reportError(title, message, t, category);
	}

	public void reportMessage(String title, String message, int category) {
		reporter.reportMessage(title, message, category);
	}

	public void reportStatus(String message, int category) {
		reporter.reportStatus(message, category);
	}

	protected void start() {
	}

	/**
	 * Disposes a snapshot outside the lock, so dispose may unregister sessions without changing
	 * the list being iterated.
	 */
	protected void stop() {
		List<ULSSession> tempSessions;
		synchronized (lock) {
			tempSessions = new ArrayList<ULSSession>(sessions);
		}
		for (ULSSession session : tempSessions) {
			session.dispose();
		}
	}

	protected void triggerChanged(Object attribute, Object oldValue,
			Object newValue) {
		Event event = new AttributeChangedEvent(this, attribute, oldValue,
				newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event pEvent) {
		dispatcher.triggerEvent(pEvent);
	}

	public void unregisterSession(ULSSession session) {
		boolean changed;
		synchronized (lock) {
			// False when the session is absent, so a second unregister of the same session, for
			// example from the watchdog and a caller, fires no event or report.
			changed = sessions.remove(session);
		}
		if (changed) {
			triggerChanged("sessions", session, null);
			Log.info("session " + session.getId() + " unregistered");
			IPresentationSupport ps = PresentationAdapter.create(session,
					session.getId());
			reportMessage(Msg.getString("ServiceSessionRegistry.report.title"),
					Msg.getString("ServiceSessionRegistry.reportRemovedPool", //$NON-NLS-1$
							ps.getLabel()), 0);
		}
	}
}
