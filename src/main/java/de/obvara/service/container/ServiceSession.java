/*
 * Holds one context session's attributes and its active and disposed flags for the registry that
 * created it. The flags are guarded by a private lock object and the attribute map by the instance
 * monitor. isExpired checks disposed first, then active, and only then asks the expiration
 * predicate. setExpiration must therefore be called before isExpired can reach the predicate and
 * before touch.
 */
package de.obvara.service.container;

import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.session.ISession;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of a service container context. It is its own {@link ISession}.
 */
public class ServiceSession implements IServiceContainerSession, ISession {

	private static final Logger Log = LoggerFactory
			.getLogger(ServiceSession.class);

	private final ServiceSessionRegistry registry;

	private final String id;

	private final Map<Object, Object> attributes = new HashMap<Object, Object>();

	private ExpirationPredicate expiration;

	private boolean active = false;

	private boolean disposed = false;

	/**
	 * Guards active and disposed; dispose releases it before taking the instance monitor, so the
	 * two locks are never held at the same time.
	 */
	private final Object lock = new Object();

	protected ServiceSession(ServiceSessionRegistry registry, String id) {
		super();
		this.registry = registry;
		this.id = id;
	}

	/**
	 * Runs once: marks the session disposed, unregisters it and clears its attributes.
	 */
	@Override
	public final void dispose() {
		synchronized (lock) {
			if (disposed) {
				return;
			}
			// Setting the flag before unregistering makes a second or concurrent dispose return
			// early, so the registry sees one unregister per session.
			disposed = true;
			registry.unregisterSession(this);
		}
		Log.info("session '" + getId() + "' gets disposed");
		synchronized (this) {
			attributes.clear();
		}
	}

	@Override
	public synchronized Object getAttribute(Object key) {
		return attributes.get(key);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ISession getSession() {
		return this;
	}

	@Override
	public boolean isActive() {
		synchronized (lock) {
			return active;
		}
	}

	@Override
	public boolean isDisposed() {
		synchronized (lock) {
			return disposed;
		}
	}

	/**
	 * A disposed session is expired, an active session never expires.
	 */
	@Override
	public boolean isExpired() {
		if (isDisposed()) {
			return true;
		}
		if (isActive()) {
			return false;
		}
		// Reached only for a session that is neither disposed nor active; it relies on the
		// predicate given to setExpiration.
		return expiration.isExpired();
	}

	@Override
	public void setActive(boolean active) {
		synchronized (lock) {
			this.active = active;
		}
	}

	@Override
	public synchronized Object setAttribute(Object key, Object value) {
		return attributes.put(key, value);
	}

	public void setExpiration(ExpirationPredicate expiration) {
		this.expiration = expiration;
	}

	/**
	 * Mark the session as used now.
	 */
	@Override
	public void touch() {
		expiration.touch();
	}

}
