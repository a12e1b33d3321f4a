package de.obvara.tools.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Trace points of the running code, written to the logger "de.obvara.tools.monitor.Trace".
 */
public class Trace {

	private static final Trace Instance = new Trace();

	private static final Logger Log = LoggerFactory.getLogger(Trace.class);

	public static Trace get() {
		return Instance;
	}

	/**
	 * Writes a trace point with the given level.
	 */
	public void sample(Level level, String message) {
		Log.atLevel(level).log(message);
	}
}
