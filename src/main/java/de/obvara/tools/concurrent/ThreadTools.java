package de.obvara.tools.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers.
 */
public class ThreadTools {

	/**
	 * @return A factory for threads named "name-1", "name-2", ...
	 */
	public static ThreadFactory newThreadFactory(String name) {
		return newThreadFactory(name, false);
	}

	private static ThreadFactory newThreadFactory(String name, boolean daemon) {
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet()); //$NON-NLS-1$
			thread.setDaemon(daemon);
			return thread;
		};
	}

	/**
	 * @return A factory for daemon threads named "name-1", "name-2", ...
	 */
	public static ThreadFactory newThreadFactoryDaemon(String name) {
		return newThreadFactory(name, true);
	}

	private ThreadTools() {
	}
}
