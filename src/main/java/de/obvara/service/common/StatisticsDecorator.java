/*
 * Decorator that wraps a service so each invocation updates a shared Statistics object and a time
 * monitor. The decorator's init creates both and stamps the start time. The wrapped service
 * records the first call time, then counts errors, retries and, in its finally hook, duration,
 * last response and total calls. Destroy stamps the stop time, resets the monitor and writes a
 * summary to the monitor's logger.
 */
package de.obvara.service.common;

import de.obvara.service.api.IDecoratorConfig;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;
import de.obvara.tools.monitor.IMonitor;
import de.obvara.tools.monitor.TimeMonitor;
import de.obvara.tools.monitor.Trace;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.event.Level;

/**
 * compile Service Statistics
 * 
 */
public class StatisticsDecorator extends CommonDecorator {

	protected class StatisticsService extends DecoratedService {

		public StatisticsService(IService decorated) {
			super(decorated);
		}

		@Override
		protected IServiceResponse invokeAfter(IServiceRequest request,
				IServiceResponse response) {
			Trace.get().sample(Level.INFO,
					getLogPrefix() + " invoke '" + request.getName() + "' after"); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		}

		@Override
		protected void invokeBefore(IServiceRequest request,
				IServiceResponse response) throws ServiceBreakException,
				ServiceException {
			// The first call time is taken from the request's creation time, and only while it is
			// still 0, so later calls leave it unchanged.
			super.invokeBefore(request, response);
			if (statistics.getFirstCallTime() == 0) {
				statistics.setFirstCallTime(request.getCreated());
			}
			// Paired with detach in invokeFinally, so the monitor spans each invocation.
			monitor.attach();
			Trace.get().sample(Level.INFO,
					getLogPrefix() + " invoke '" + request.getName() + "' before"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected void invokeError(IServiceRequest request,
				IServiceResponse response, Throwable e) throws ServiceException {
			// Locks on this wrapped service instance, which serialises the read-and-increment for
			// calls through the same instance.
			synchronized (this) {
				statistics.setTotalErrors(statistics.getTotalErrors() + 1);
			}
			super.invokeError(request, response, e);
		}

		@Override
		protected void invokeFinally(IServiceRequest request) {
			super.invokeFinally(request);
			long current = System.currentTimeMillis();
			// Measured from request creation, not from invokeBefore, and cast to int milliseconds.
			int duration = (int) (current - request.getCreated());
			synchronized (this) {
				statistics.setTotalProcessingTime(statistics
						.getTotalProcessingTime()
						+ duration);
				statistics.setLastResponseTime(current);
				// The call count is set last, so listeners reacting to its average notifications
				// already see the new processing time and last response time.
				statistics.setTotalCalls(statistics.getTotalCalls() + 1);
			}
			monitor.detach();
		}

		@Override
		protected void invokeRetry(IServiceRequest request,
				IServiceResponse response, ServiceRetryException e)
				throws ServiceException {
			synchronized (this) {
				statistics.setTotalRetries(statistics.getTotalRetries() + 1);
			}
			super.invokeRetry(request, response, e);
		}
	}

	/**
	 * Both fields are set in initDecorator and stay null before it.
	 */
	private TimeMonitor monitor;

	private Statistics statistics;

	@Override
	protected IService createService(IService decorated) {
		return new StatisticsService(decorated);
	}

	@Override
	public void destroyDecorator() throws ServiceException {
		// The stop time is stamped before logging so the summary includes the up time.
		statistics.setStopTime(System.currentTimeMillis());
		if (monitor != null) {
			monitor.reset();
		}
		logStatistics();
		super.destroyDecorator();
	}

	protected String getDefaultName() {
		if (getDecoratorConfig() == null) {
			// Falls back to "unknown" when no decorator config exists yet.
			return "unknown";
		}
		return getDecoratorConfig().getServiceContainer().getId();
	}

	protected String getLogPrefix() {
		return "service '" + getDefaultName() + "' statistics"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected IMonitor getMonitor() {
		return monitor;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	@Override
	public void initDecorator(IDecoratorConfig config) throws ServiceException {
		super.initDecorator(config);
		monitor = new TimeMonitor(getDefaultName());
		monitor.setLevel(Level.INFO);
		statistics = new Statistics();
		statistics.setStartTime(System.currentTimeMillis());
	}

	protected void logStatistics() {
		// Day.month.year-hour:minute:second:millis; a new formatter per call.
		DateFormat format = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss:SSS");
		getMonitor().getLogger().info(
				getLogPrefix() + " start time "
						+ format.format(statistics.getStartTime()));
		getMonitor().getLogger().info(
				getLogPrefix() + " stop time "
						+ format.format(statistics.getStopTime()));
		getMonitor().getLogger().info(
				getLogPrefix() + " up time (millis) "
						+ (statistics.getStopTime() - statistics.getStartTime()));
		getMonitor().getLogger().info(
				getLogPrefix()
						+ " first call time "
						+ format.format(statistics.getFirstCallTime()));
		getMonitor().getLogger().info(
				getLogPrefix()
						+ " last response time "
						+ format.format(statistics.getLastResponseTime()));
		getMonitor().getLogger().info(
				getLogPrefix() + " working time (millis) "
						+ statistics.getWorkingTime());
		getMonitor().getLogger().info(
				getLogPrefix() + " total calls " + statistics.getTotalCalls());
		getMonitor().getLogger().info(
				getLogPrefix() + " total retries "
						+ statistics.getTotalRetries());
		getMonitor().getLogger().info(
				getLogPrefix() + " total errors "
						+ statistics.getTotalErrors());
		getMonitor().getLogger().info(
				getLogPrefix() + " total processing time (millis) "
						+ statistics.getTotalProcessingTime());
		// The averages are logged only when there were calls and a nonzero total processing time.
		if ((statistics.getTotalCalls() == 0)
				|| (statistics.getTotalProcessingTime() == 0)) {
			return;
		}
		getMonitor().getLogger().info(
				getLogPrefix() + " avg. time per call (millis) "
						+ statistics.getAvgTimePerCall());
		double callsPerSec = statistics.getAvgCallsPerSecond();
		getMonitor().getLogger().info(
				getLogPrefix() + " calls per second " + callsPerSec);
		// Calls per hour is derived from the per-second rate times 3600, not from
		// getAvgCallsPerHour, and matches it apart from float rounding.
		getMonitor().getLogger().info(
				getLogPrefix() + " calls per hour " + (60 * 60 * callsPerSec));
	}
}
