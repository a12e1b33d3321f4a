/*
 * Times attach-detach sections per thread through a thread-local start time, and adds each
 * section's count and time under the monitor's lock.
 */
package de.obvara.tools.monitor;

/**
 * Counts the sections and the time spent in them.
 */
public class TimeMonitor extends AbstractMonitor {

	private final ThreadLocal<Long> start = new ThreadLocal<Long>();

	private long count;

	private long totalTime;

	public TimeMonitor() {
		super();
	}

	public TimeMonitor(String name) {
		super(name);
	}

	@Override
	public void attach() {
		start.set(System.currentTimeMillis());
	}

	@Override
	public void detach() {
		Long started = start.get();
		// A detach with no matching attach on this thread is ignored.
		if (started == null) {
			return;
		}
		start.remove();
		long time = System.currentTimeMillis() - started;
		String figures = null;
		synchronized (this) {
			count++;
			totalTime += time;
			// With a log cycle of 3, figures are logged at counts 3, 6, 9; the average uses
			// integer division.
			if (getLogCycle() > 0 && count % getLogCycle() == 0) {
				figures = getName() + " calls " + count + ", total time (millis) " + totalTime
						+ ", avg. time per call (millis) " + (totalTime / count);
			}
		}
		if (figures != null) {
			log(figures);
		}
	}

	@Override
	public synchronized void reset() {
		count = 0;
		totalTime = 0;
	}
}
