package de.obvara.tools.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task with a life of its own. {@link #run()} calls {@link #taskStarted()} and
 * {@link #compute()}; if the task does not end computed (it failed or was cancelled)
 * {@link #taskFailed()} follows; {@link #taskFinally()} ends every run. The outcome is set before
 * taskFailed and taskFinally run, so they can ask for it.
 * <p>
 * A task runs once: a second run, or a run after cancel, does nothing. {@link #reset()} makes it
 * ready to run again.
 */
public abstract class AbstractFutureTask implements RunnableFuture<Object> {

	private static final Logger Log = LoggerFactory.getLogger(AbstractFutureTask.class);

	private static final AtomicInteger Counter = new AtomicInteger();

	private enum State {
		NEW, RUNNING, COMPUTED, FAILED, CANCELLED
	}

	private final String label;

	/**
	 * Guarded by this, as are the fields below.
	 */
	private State state = State.NEW;

	private Object result;

	private Throwable exception;

	/**
	 * The thread running compute, for an interrupting cancel.
	 */
	private Thread runner;

	/**
	 * True from the start of a run to the end of taskFinally.
	 */
	private boolean running;

	protected AbstractFutureTask() {
		super();
		this.label = getClass().getSimpleName() + "-" + Counter.incrementAndGet(); //$NON-NLS-1$
	}

	/**
	 * Cancels the task unless it has ended. A running task is told by an interrupt if
	 * mayInterruptIfRunning; it ends as cancelled whatever its computation gives.
	 */
	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (state != State.NEW && state != State.RUNNING) {
			return false;
		}
		if (state == State.RUNNING && mayInterruptIfRunning && runner != null) {
			runner.interrupt();
		}
		state = State.CANCELLED;
		return true;
	}

	protected abstract Object compute() throws Exception;

	/**
	 * To be called when the task is completely built, at the end of the constructor.
	 */
	protected void created() {
		Log.debug("{} created", getLabel()); //$NON-NLS-1$
	}

	@Override
	public synchronized Object get() throws InterruptedException, ExecutionException {
		while (!isDone() || running) {
			wait();
		}
		return report();
	}

	@Override
	public synchronized Object get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!isDone() || running) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return report();
	}

	/**
	 * @return The exception that ended the last run, or null.
	 */
	public synchronized Throwable getException() {
		return exception;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public synchronized boolean isCancelled() {
		return state == State.CANCELLED;
	}

	/**
	 * @return true if the last run ended with a result.
	 */
	public synchronized boolean isComputed() {
		return state == State.COMPUTED;
	}

	/**
	 * @return true if the task has computed, failed or was cancelled.
	 */
	@Override
	public synchronized boolean isDone() {
		return state == State.COMPUTED || state == State.FAILED || state == State.CANCELLED;
	}

	/**
	 * @return true if the last run ended with an exception (and was not cancelled).
	 */
	public synchronized boolean isFailed() {
		return state == State.FAILED;
	}

	private Object report() throws ExecutionException {
		if (state == State.CANCELLED) {
			throw new CancellationException();
		}
		if (state == State.FAILED) {
			throw new ExecutionException(exception);
		}
		return result;
	}

	/**
	 * Makes the task ready to run again; the outcome of the last run is dropped.
	 */
	public synchronized void reset() {
		state = State.NEW;
		result = null;
		exception = null;
	}

	@Override
	public void run() {
		synchronized (this) {
			if (state != State.NEW) {
				return;
			}
			state = State.RUNNING;
			runner = Thread.currentThread();
			running = true;
		}
		try {
			try {
				taskStarted();
				Object value = compute();
				synchronized (this) {
					if (state == State.RUNNING) {
						result = value;
						state = State.COMPUTED;
					}
				}
			} catch (Throwable t) {
				synchronized (this) {
					exception = t;
					if (state == State.RUNNING) {
						state = State.FAILED;
					}
				}
			}
			synchronized (this) {
				runner = null;
			}
			if (!isComputed()) {
				taskFailed();
			}
		} finally {
			try {
				taskFinally();
			} finally {
				synchronized (this) {
					running = false;
					notifyAll();
				}
			}
		}
	}

	/**
	 * Called when a run ends failed or cancelled.
	 */
	protected void taskFailed() {
	}

	/**
	 * Called at the end of every run.
	 */
	protected void taskFinally() {
	}

	/**
	 * Called at the start of every run, before compute. An exception fails the run.
	 */
	protected void taskStarted() throws Exception {
	}

}
