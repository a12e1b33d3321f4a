package de.obvara.tools.component;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes expired resources periodically. The watchdog thread runs only while its holder has
 * resources; {@link #wake()} starts it again when a resource is added.
 */
public class ExpirationWatchdog {

	/**
	 * The owner of the watched resources.
	 */
	public interface IResourceHolder {

		/**
		 * Remove the expired resource. Called from the watchdog thread.
		 */
		void expire(IExpirationSupport resource);

		int getResourceCount();

		/**
		 * @return A copy of the resources, to be checked without holding a lock.
		 */
		List<IExpirationSupport> getResources();
	}

	private static final Logger Log = LoggerFactory.getLogger(ExpirationWatchdog.class);

	private final IResourceHolder holder;

	private volatile long cleanupInterval = 60 * 1000;

	/**
	 * Guarded by this.
	 */
	private Thread thread;

	/**
	 * Guarded by this. Set by wake, so a thread about to end sees a resource added meanwhile.
	 */
	private boolean woken;

	public ExpirationWatchdog(IResourceHolder holder) {
		super();
		this.holder = holder;
	}

	protected void cleanup() {
		for (IExpirationSupport resource : holder.getResources()) {
			try {
				if (resource.isExpired()) {
					holder.expire(resource);
				}
			} catch (RuntimeException e) {
				Log.warn("expiring {} failed", resource, e);
			}
		}
	}

	/**
	 * @param cleanupInterval
	 *            The time between two checks in milliseconds.
	 */
	public void setCleanupInterval(long cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}

	protected void run() {
		while (true) {
			synchronized (this) {
				woken = false;
			}
			try {
				Thread.sleep(cleanupInterval);
			} catch (InterruptedException e) {
				synchronized (this) {
					thread = null;
				}
				return;
			}
			cleanup();
			// The holder is asked outside this monitor; it may call wake under its own lock.
			int count = holder.getResourceCount();
			synchronized (this) {
				if (count == 0 && !woken) {
					thread = null;
					return;
				}
			}
		}
	}

	/**
	 * Tell the watchdog that there are resources to watch.
	 */
	public synchronized void wake() {
		woken = true;
		if (thread == null) {
			thread = new Thread(this::run, "ExpirationWatchdog"); //$NON-NLS-1$
			thread.setDaemon(true);
			thread.start();
		}
	}

}
