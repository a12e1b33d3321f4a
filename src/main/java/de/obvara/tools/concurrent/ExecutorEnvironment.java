package de.obvara.tools.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor shared by the application for asynchronous work. It runs one task at a time, in
 * the order given, so a stop given after a start runs after it. Its threads are daemons, so they
 * do not keep the process alive; {@link #awaitIdle()} lets a stop wait for the work given to it.
 */
public class ExecutorEnvironment {

	private static final ExecutorEnvironment Instance = new ExecutorEnvironment();

	public static ExecutorEnvironment get() {
		return Instance;
	}

	private final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Tasks given to the service and not yet ended; guarded by this.
	 */
	private int busy;

	private final ExecutorService service = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), runnable -> {
				Thread thread = new Thread(runnable, "executor-" + threadCount.incrementAndGet()); //$NON-NLS-1$
				thread.setDaemon(true);
				return thread;
			}) {

		@Override
		public void execute(Runnable command) {
			synchronized (ExecutorEnvironment.this) {
				busy++;
			}
			super.execute(command);
		}

		@Override
		protected void afterExecute(Runnable runnable, Throwable throwable) {
			synchronized (ExecutorEnvironment.this) {
				busy--;
				ExecutorEnvironment.this.notifyAll();
			}
		}
	};

	protected ExecutorEnvironment() {
		super();
	}

	/**
	 * Waits until every task given to the service has ended, or the thread is interrupted.
	 */
	public synchronized void awaitIdle() {
		try {
			while (busy > 0) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public ExecutorService getService() {
		return service;
	}

}
