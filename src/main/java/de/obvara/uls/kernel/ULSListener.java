package de.obvara.uls.kernel;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.concurrent.ThreadTools;
import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.reporter.IReporter;

import jakarta.servlet.ServletException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of all listeners. start() and stop() switch state under lock, and accepted events run on a
 * fixed thread pool that exists only between basicStart() and basicStop().
 */
abstract public class ULSListener implements IListener, IStartStop,
		IElementConfigurable, IElementSerializable {

	static private Logger Log = LoggerFactory.getLogger(ULSListener.class);

	/**
	 * Shared counter for default labels; each construction and each setHandler(null) takes the
	 * next number.
	 */
	static private int Counter = 0;

	private IElement element;

	/*
	 * The pool to process a listener event in a thread. The pool will be
	 * recreated on every {@link #basicStart()}.
	 */
	private ThreadPoolExecutor eventExecutor;

	private int poolSize = 1;
	private IStringEvaluator expressionEvaluator;
	private String serverName = null;
	private String label = "Listener-" + Counter++;
	private IHandler handler;

	private volatile boolean started = false;

	private IStringEvaluator templateEvaluator;

	private String uriPrefix = "";

	/**
	 * Guards the started flag and eventExecutor. It is protected so subclasses can synchronize on
	 * the same monitor.
	 */
	protected Object lock = new Object();

	private int retryCount = -1;

	public ULSListener() {
		super();
		try {
			this.serverName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			this.serverName = "localhost";
		}
	}

	protected void basicStart() {
		synchronized (lock) {
			// Core and maximum size are both poolSize and the queue is unbounded, so the pool
			// never exceeds poolSize threads and queues extra events. poolSize must be at least 1,
			// or ThreadPoolExecutor throws IllegalArgumentException. Threads are named from the
			// label in effect at this moment.
			eventExecutor = new ThreadPoolExecutor(getPoolSize(),
					getPoolSize(), 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue(),
					ThreadTools.newThreadFactory(getLabel()));
		}
	}

	protected void basicStartPost() {
		// do nothing
	}

	protected void basicStop() {
		synchronized (lock) {
			if (eventExecutor != null) {
				// wait a generous amount of time before forcing shutdown
				eventExecutor.shutdown();
				// After shutdown() the executor would still run queued tasks; draining the queue
				// first means only the tasks already running are waited for. Queued events are
				// cancelled; a plain runnable is just dropped.
				BlockingQueue queue = eventExecutor.getQueue();
				Object task = null;
				while ((task = queue.poll()) != null) {
					if (task instanceof Future) {
						((Future) task).cancel(false);
					}
				}
				try {
					// Running tasks get up to 5 seconds to finish; after that, shutdownNow()
					// interrupts the worker threads.
					if (!eventExecutor.awaitTermination(5000,
							TimeUnit.MILLISECONDS)) {
						List tasks = eventExecutor.shutdownNow();
						for (Object tempTask : tasks) {
							if (tempTask instanceof Future) {
								((Future) tempTask).cancel(true);
							}
						}
					}
				} catch (Exception ignore) {
					// interrupted. just end
				}
			}

			// Reset so taskExecuteChecked refuses new events until the next start.
			this.eventExecutor = null;
		}
	}

	protected void basicStopPost() {
		// do nothing
	}

	/**
	 * Each setting falls back to its current value when the element does not define it. The
	 * element is kept for subclasses through getElement().
	 */
	public void configure(IElement element) throws ConfigurationException {
		this.element = element;
		setUriPrefix(ElementTools.getPathString(element, "uriPrefix",
				getUriPrefix()));
		setPoolSize(ElementTools.getPathInt(element, "poolSize", getPoolSize()));
		setRetryCount(ElementTools.getPathInt(element, "retryCount",
				getRetryCount()));
	}

	/**
	 * Create the expression evaluator for this event source.
	 * 
	 * @return The expression evaluator for the event source.
	 */
	protected MapResolver createExpressionEvaluator() {
		// Strict resolver. The "container" namespace falls through to evaluateLocal, so
		// "container.id" yields the handler id.
		MapResolver resolver = MapResolver.createStrict();
		resolver.put("container", createLocalResolver());
		return resolver;
	}

	protected MapResolver createLocalResolver() {
		MapResolver resolver = MapResolver.createStrict();
		resolver.setExceptionResolver(new IStringEvaluator() {
			public Object evaluate(String expression, IArgs pArgs)
					throws EvaluationException {
				return evaluateLocal(expression, pArgs);
			}
		});
		return resolver;
	}

	protected IStringEvaluator createTemplateEvaluator() {
		// Templates are evaluated with the expression evaluator in untrusted mode.
		return TaggedStringEvaluator.decorate(getExpressionEvaluator(),
				ExpressionEvaluator.get(Mode.UNTRUSTED));
	}

	protected Object evaluateLocal(String expression, IArgs pArgs)
			throws EvaluationException {
		// "id" is the only local name; "undefined" is returned while no handler is set, and any
		// other name throws.
		if ("id".equals(expression)) {
			if (getHandler() == null) {
				return "undefined";
			}
			return getHandler().getId();
		}
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}

	protected IElement getElement() {
		return element;
	}

	/**
	 * Created lazily on first use and reused afterwards.
	 */
	protected IStringEvaluator getExpressionEvaluator() {
		if (expressionEvaluator == null) {
			expressionEvaluator = createExpressionEvaluator();
		}
		return expressionEvaluator;
	}

	public IHandler getHandler() {
		return handler;
	}

	protected String getLabel() {
		return label;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getServerName() {
		return this.serverName;
	}

	public IStringEvaluator getTemplateEvaluator() {
		if (templateEvaluator == null) {
			templateEvaluator = createTemplateEvaluator();
		}
		return templateEvaluator;
	}

	public String getUriPrefix() {
		return uriPrefix;
	}

	public void halt() throws ServletException {
		// do nothing
	}

	/**
	 * Reports only when the handler is an IReporter. A failure inside the reporter is logged,
	 * never thrown.
	 */
	protected final void handleError(ULSEvent event, Throwable e) {
		try {
			if (getHandler() instanceof IReporter) {
				String msg = getLabel() + " " + e.getLocalizedMessage();
				((IReporter) getHandler()).reportError(getLabel(), msg, e, 0);
			}
		} catch (RuntimeException e1) {
			Log.error(getLabel() + " error in error handler:" + e.getMessage(),
					e1);
		}
	}

	protected void handleEvent(ULSEvent event) throws Exception {
		Log.debug("{} handle event {}", getLabel(), event);
		if (getHandler() != null) {
			getHandler().handleEvent(event);
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	public void release() throws ServletException {
		// do nothing
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		element.setName("listener");
		element.setAttributeValue("poolSize", String.valueOf(getPoolSize()));
		element.setAttributeValue("uriPrefix", getUriPrefix());
		element.setAttributeValue("retryCount", String.valueOf(getRetryCount()));
	}

	@Override
	public void setHandler(IHandler servletContainer) {
		this.handler = servletContainer;
		if (this.handler != null) {
			// The new label applies to threads created at the next basicStart(); threads of a
			// running pool keep their names.
			this.label = "ULSListener-" + getHandler().getId();
		} else {
			this.label = "ULSListener-" + Counter++;
		}
		updateValues();
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setUriPrefix(String pURIPrefix) {
		// A non-empty prefix always starts with "/": "api" becomes "/api". Null and "" are stored
		// unchanged.
		if (pURIPrefix != null && pURIPrefix.length() > 0) {
			if (!pURIPrefix.startsWith("/")) {
				pURIPrefix = "/" + pURIPrefix;
			}
		}
		this.uriPrefix = pURIPrefix;
	}

	@Override
	public final void start() {
		synchronized (lock) {
			if (started) {
				return;
			}
			// Set before basicStart() so that stop() on the failure path does not return early and
			// does run basicStop().
			started = true;
			try {
				basicStart();
			} catch (RuntimeException e) {
				// we have a problem. Try to stop the observer and propagate the
				// exception
				try {
					// Re-enters the lock already held by this thread.
					stop();
				} catch (RuntimeException e1) {
					// ignore, as we have a deeper exception
				}
				throw e;
			}
		}
		// The post hooks run outside the lock and may overlap with other calls on this listener.
		basicStartPost();
	}

	@Override
	public final void stop() {
		synchronized (lock) {
			if (!started) {
				return;
			}
			started = false;
			basicStop();
		}
		basicStopPost();
	}

	public boolean stopRequested(Set visited) {
		return true;
	}

	/**
	 * When the event cannot be queued, taskExecuteFailed gets it instead; nothing is thrown.
	 */
	protected void taskExecute(final ULSEvent event) {
		if (!taskExecuteChecked(event)) {
			taskExecuteFailed(event);
		}
	}

	/**
	 * Try to perform the <code>Runnable</code>.
	 * 
	 * The method does not throw an exception. It returns <code>true</code> iff
	 * the runnable has been executed.
	 * 
	 * The method is intended to embed the execution of a runnable into a
	 * synchronized block. If it returns <code>false</code> . A reason may be
	 * 
	 * - the executor has been shutdown already
	 * 
	 * - the execution circle of the executor is currently suspended by a
	 * concurrent thread
	 * 
	 * @param r
	 *            The runnable to execute
	 * @return <code>true</code> iff the runnable has been executed
	 */
	protected boolean taskExecuteChecked(Runnable r) {
		synchronized (lock) {
			// Events offered after stop(), or before the first start(), are refused here.
			if (eventExecutor != null && !eventExecutor.isShutdown()) {
				try {
					eventExecutor.execute(r);
					return true;
				} catch (RuntimeException e) {
					// may be a RejectedExecutionException
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * The method called if an event can't be accepted for processing. As there
	 * isn't an active event processing at the moment the engine does not
	 * provide any support for decent handling. derived listeners may override
	 * the method to add pertinent functionality (i.e. provide for a facility to
	 * inform the outside world, add a notification to a logfile or trigger some
	 * recovery action). The method should always return "normally"
	 * (recommendation).
	 * 
	 * @param event
	 */
	protected void taskExecuteFailed(final ULSEvent event) {
		// do nothing
	}

	/**
	 * Decide whether the event should be retried. By default no retry is
	 * performed.
	 * 
	 * @param ulsEvent
	 * @return <code>true</code> if the event is retried
	 */
	protected boolean taskRetry(ULSEvent ulsEvent) {
		// Default: never retry.
		return false;
	}

	protected void updateValues() {
		// do nothing
	}

}
