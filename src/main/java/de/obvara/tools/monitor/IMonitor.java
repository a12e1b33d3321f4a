package de.obvara.tools.monitor;

import org.slf4j.Logger;

/**
 * Observes sections of work. A section starts with {@link #attach()} and ends with
 * {@link #detach()} on the same thread.
 */
public interface IMonitor {

	void attach();

	void detach();

	Logger getLogger();

	/**
	 * Clears what has been collected so far.
	 */
	void reset();
}
