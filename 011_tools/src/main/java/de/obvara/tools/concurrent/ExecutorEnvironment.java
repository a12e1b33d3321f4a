package de.obvara.tools.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor shared by the application for asynchronous work. Its threads are daemons, so
 * they do not keep the process alive.
 */
public class ExecutorEnvironment {

	private static final ExecutorEnvironment Instance = new ExecutorEnvironment();

	public static ExecutorEnvironment get() {
		return Instance;
	}

	private final AtomicInteger threadCount = new AtomicInteger();

	private final ExecutorService service = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "executor-" + threadCount.incrementAndGet()); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	protected ExecutorEnvironment() {
		super();
	}

	public ExecutorService getService() {
		return service;
	}

}
