/*
 * Times every request that passes through the filter, keeps running totals in a Statistics object
 * and logs a summary when the container destroys the filter. init must run first: it stores the
 * config, gets or builds the monitor and stamps the start time. doFilter attaches the monitor
 * around the chain call, then adds elapsed time, last response time and call count while holding a
 * lock on the filter. destroy resets the monitor and derives uptime, working time, average and
 * rates from those totals.
 */
package de.obvara.servlet.common;

import de.obvara.service.common.Statistics;
import de.obvara.tools.logging.slf4j.Slf4jTools;
import de.obvara.tools.monitor.AbstractMonitor;
import de.obvara.tools.monitor.IMonitor;
import de.obvara.tools.monitor.MonitorTools;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.tools.string.Converter;
import de.obvara.tools.string.StringTools;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.event.Level;

/**
 * A filter to measure hits of the filter and time spent in the filter.
 */
public class StatisticsFilter implements Filter {

	/**
	 * Either looked up by name through MonitorTools or instantiated from the monitorClass init
	 * parameter.
	 */
	private IMonitor monitor;
	private FilterConfig config;
	/**
	 * Created in init; all of its times are epoch milliseconds.
	 */
	private Statistics statistics;

	public StatisticsFilter() {
		super();
	}

	/**
	 * Resets the monitor and logs the collected statistics.
	 */
	@Override
	public void destroy() {
		if (monitor != null) {
			monitor.reset();
		}
		statistics.setStopTime(System.currentTimeMillis());

		DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss:SSS");
		monitor.getLogger().info(
				getLogPrefix()
						+ " start time "
						+ sdf.format(Long.valueOf(statistics.getStartTime())));
		monitor.getLogger().info(
				getLogPrefix()
						+ " stop time "
						+ sdf.format(Long.valueOf(statistics.getStopTime())));
		monitor.getLogger().info(
				getLogPrefix()
						+ " up time (millis) "
						+ (statistics.getStopTime() - statistics.getStartTime()));

		monitor.getLogger().info(
				getLogPrefix()
						+ " first call time "
						+ sdf.format(Long.valueOf(statistics.getFirstCallTime())));
		monitor.getLogger().info(
				getLogPrefix()
						+ " last response time "
						+ sdf.format(Long.valueOf(statistics
								.getLastResponseTime())));
		// Spans first call to last response, so idle time before the first request and after the
		// last one is left out.
		long workingTime = statistics.getLastResponseTime()
				- statistics.getFirstCallTime();
		monitor.getLogger().info(
				getLogPrefix() + " working time (millis) " + workingTime);

		monitor.getLogger().info(
				getLogPrefix() + " total calls " + statistics.getTotalCalls());
		monitor.getLogger().info(
				getLogPrefix() + " total processing time (millis) "
						+ statistics.getTotalProcessingTime());
		// Keeps the average from dividing by zero calls; for 10 calls with 4000 ms working time,
		// callsPerSec is 1000*10/4000 = 2.5 and calls per hour is 9000.
		if ((statistics.getTotalCalls() != 0)
				&& (statistics.getTotalProcessingTime() != 0)) {
			monitor.getLogger().info(
					getLogPrefix() + " avg. time per call (millis) "
							+ (statistics.getTotalProcessingTime() / statistics
									.getTotalCalls()));
			double callsPerSec = (1000d * statistics.getTotalCalls())
					/ workingTime;
			monitor.getLogger().info(
					getLogPrefix() + " calls per second " + callsPerSec);
			monitor.getLogger().info(
					getLogPrefix() + " calls per hour " + (3600 * callsPerSec));
		}
	}

	/**
	 * Passes the request down the chain while the monitor is attached and
	 * records the time spent in the chain.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Taken before the try so the finally block can always compute the elapsed time.
		long in = System.currentTimeMillis();
		try {
			// Zero means no call has been seen yet, so only the first request sets the time.
			if (statistics.getFirstCallTime() == 0) {
				statistics.setFirstCallTime(in);
			}
			monitor.attach();
			chain.doFilter(request, response);
		} finally {
			// Runs in finally, so the monitor is detached and the request is counted even when the
			// chain throws.
			monitor.detach();
			long out = System.currentTimeMillis();
			// For in = 1000 and out = 1250, t is 250 ms.
			int t = (int) (out - in);
			// Concurrent requests update the shared statistics one at a time.
			synchronized (this) {
				statistics.setTotalProcessingTime(statistics
						.getTotalProcessingTime() + t);
				statistics.setLastResponseTime(out);
				statistics.setTotalCalls(statistics.getTotalCalls() + 1);
			}
		}

	}

	/**
	 * Gives "contextName.filterName" when no monitorName init parameter is set.
	 */
	protected String getDefaultName() {
		StringBuilder sb = new StringBuilder();
		sb.append(config.getServletContext().getServletContextName());
		sb.append(".");
		sb.append(config.getFilterName());
		return sb.toString();
	}

	protected String getLogPrefix() {
		return "filter '" + config.getFilterName() + "' statistics";
	}

	/**
	 * Sets up the monitor from the init parameters and starts the statistics.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		String monitorName = config.getInitParameter("monitorName");
		if (StringTools.isEmpty(monitorName)) {
			monitorName = getDefaultName();
		}
		String monitorClass = config.getInitParameter("monitorClass"); //$NON-NLS-1$
		String monitorLogcycle = config.getInitParameter("monitorLogcycle"); //$NON-NLS-1$
		String monitorLevel = config.getInitParameter("monitorLevel"); //$NON-NLS-1$

		// Without monitorClass the named monitor comes from MonitorTools; otherwise the class is
		// loaded through this class's loader, and an AbstractMonitor also gets the name, the level
		// (DEBUG as the fallback) and the log cycle.
		if (StringTools.isEmpty(monitorClass)) {
			monitor = MonitorTools.getMonitor(monitorName);
		} else {
			try {
				monitor = (IMonitor) ObjectTools.createObject(monitorClass,
						IMonitor.class, getClass().getClassLoader());
				if (monitor instanceof AbstractMonitor) {
					((AbstractMonitor) monitor).setName(monitorName);
					((AbstractMonitor) monitor).setLevel(Slf4jTools.toLevel(
							monitorLevel, Level.DEBUG));
					((AbstractMonitor) monitor).setLogCycle(Converter
							.asInteger(monitorLogcycle));
				}
			} catch (Exception e) {
				// Any creation or setup failure becomes a ServletException, so init fails.
				throw new ServletException(e);
			}
		}

		statistics = new Statistics();
		statistics.setStartTime(System.currentTimeMillis());
	}

}
