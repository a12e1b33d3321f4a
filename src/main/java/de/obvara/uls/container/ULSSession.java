package de.obvara.uls.container;

import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.component.IDisposable;
import de.obvara.tools.component.IExpirationSupport;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session class
 * 
 */
public class ULSSession implements HttpSession,
		/**
		 * A session can expire
		 */
		IExpirationSupport,
		/**
		 * A session can be disposed
		 */
		IDisposable {

	/**
	 * Logger for session handling
	 */
	private final static Logger Log = LoggerFactory.getLogger(ULSSession.class);

	/**
	 * The expiration information to use.
	 * 
	 */
	private ExpirationPredicate expiration;

	/**
	 * The current servlet context
	 */
	private final ServletContext servletContext;

	/**
	 * The map of user session attributes
	 */
	private final Map attributes = new HashMap();

	/**
	 * Associated session ID
	 */
	private final String sessionID;

	/**
	 * Creation time in msec (System time)
	 */
	private final long creationTime = System.currentTimeMillis();

	/**
	 * Last access time in msec (System time)
	 */
	private long lastAccessedTime = System.currentTimeMillis();

	/**
	 * Maximum inactive interval
	 */
	private int maxInactiveInterval = -1;

	/**
	 * True after this session was client side activated
	 */
	private boolean joined = false;

	/**
	 * To protect internal state.
	 */
	private final Object lock = new Object();

	/**
	 * True when this session is disposed.
	 */
	private boolean disposed = false;

	/**
	 * The session registry
	 */
	private final ULSSessionRegistry registry;

	/**
	 * True when this session is active
	 */
	private boolean active = false;

	/**
	 * Construct a new instance of a session
	 * 
	 * @param registry
	 *            The current session registry, for timeout synchronization
	 * @param id
	 *            The associated session id
	 */
	protected ULSSession(ServletContext servletContext,
			ULSSessionRegistry registry, String id) {
		super();
		this.registry = registry;
		this.servletContext = servletContext;
		this.sessionID = id;
	}

	@Override
	public final void dispose() {
		// Dispose runs once. The disposed flag and the unregistering are guarded by lock, while
		// logging and clearing happen outside it; the clearing takes the attribute monitor.
		synchronized (lock) {
			if (disposed) {
				return;
			}
			this.disposed = true;
			if (registry != null) {
				registry.unregisterSession(this);
			}
		}
		// must not throw exceptions.
		Log.info("session '" + getId() + "' gets disposed");
		// Each attribute is removed as removeAttribute does, so listeners get valueUnbound. A
		// listener that throws does not keep the others from being removed.
		synchronized (this) {
			for (Object key : new ArrayList(attributes.keySet())) {
				try {
					removeAttribute((String) key);
				} catch (RuntimeException e) {
					Log.warn("session '" + getId() + "' failed unbinding '" + key + "'", e);
				}
			}
		}
	}

	/**
	 * See interface specification
	 */
	@Override
	public synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Retrieve the current keyset
	 * 
	 * @return Enumeration of current keyset.
	 */
	@Override
	public synchronized Enumeration getAttributeNames() {
		return Collections.enumeration(new ArrayList(attributes.keySet()));
	}

	/**
	 * See interface specification
	 */
	@Override
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @return the expiration
	 */
	public ExpirationPredicate getExpiration() {
		return expiration;
	}

	/**
	 * See interface specification
	 */
	@Override
	public String getId() {
		return sessionID;
	}

	/**
	 * Gets the last accessed time
	 * 
	 * @return
	 */
	@Override
	public synchronized long getLastAccessedTime() {
		return lastAccessedTime;
	}

	/**
	 * Gets max interval.
	 */
	@Override
	public synchronized int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	/**
	 * @see HttpSession#getServletContext()
	 */
	@Override
	public ServletContext getServletContext() {
		return this.servletContext;
	}

	@Override
	public void invalidate() {
		dispose();
	}

	/**
	 * @return true when this session is still in use by a request using it.
	 */
	public boolean isActive() {
		synchronized (lock) {
			return active;
		}
	}

	@Override
	public boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * @return true when this session already expired or is not valid.
	 * 
	 */
	@Override
	public boolean isExpired() {
		// our session may have been set expired by other components like the
		// container. Once this is true, we return that value.
		if (isDisposed()) {
			return true;
		}
		// active sessions never expire.
		if (isActive()) {
			return false;
		}
		if (getExpiration().isExpired()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNew() {
		// A session stays new until setJoined(true) is called.
		return !joined;
	}

	/**
	 * Remove attribute from session
	 * 
	 * @param key
	 */
	@Override
	public synchronized void removeAttribute(String key) {
		Object value = attributes.remove(key);
		// valueUnbound is sent only when a listener value was actually removed.
		if (value != null) {
			if (value instanceof HttpSessionBindingListener) {
				HttpSessionBindingEvent event = new HttpSessionBindingEvent(
						this, key);
				((HttpSessionBindingListener) value).valueUnbound(event);
			}
		}
	}

	/**
	 * Marks the session active, inactive.
	 * 
	 * @param active
	 */
	public void setActive(boolean active) {
		synchronized (lock) {
			this.active = active;
		}
	}

	/**
	 * Set session attribute
	 * 
	 * @param key
	 *            key to set
	 * @param value
	 *            value to set
	 */
	@Override
	public synchronized void setAttribute(String key, Object value) {
		if (value != null) {
			// valueBound runs before the put, so a listener that throws leaves the map unchanged.
			if (value instanceof HttpSessionBindingListener) {
				HttpSessionBindingEvent event = new HttpSessionBindingEvent(
						this, key);
				((HttpSessionBindingListener) value).valueBound(event);
			}
		} else {
			// A null value removes the attribute.
			removeAttribute(key);
			return;
		}
		Object oldValue = attributes.put(key, value);
		// A replaced listener value gets valueUnbound, unless it is the same value set again.
		if ((oldValue != value)
				&& (oldValue instanceof HttpSessionBindingListener)) {
			HttpSessionBindingEvent event = new HttpSessionBindingEvent(this,
					key);
			((HttpSessionBindingListener) oldValue).valueUnbound(event);
		}
	}

	/**
	 * @param expiration
	 *            the expiration to set
	 */
	public void setExpiration(ExpirationPredicate expiration) {
		this.expiration = expiration;
	}

	protected void setJoined(boolean joined) {
		this.joined = joined;
	}

	/**
	 * Set max interval.
	 * 
	 * @param newInterval
	 */
	@Override
	public synchronized void setMaxInactiveInterval(int newInterval) {
		maxInactiveInterval = newInterval;
	}

	/**
	 * Mark the session was used now
	 */
	public void touch() {
		// Requires an expiration to be set. It restarts the predicate and records the access time.
		expiration.touch();
		this.lastAccessedTime = System.currentTimeMillis();
	}

}
