/*
 * Counters and timestamps for one service. Each setter stores its value and, once a listener has
 * registered, fires an attribute-changed event. Rates are derived on each read from the call
 * count, the total processing time, and the span from first call to last response.
 */
package de.obvara.service.common;

import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.event.INotificationSupport;

public class Statistics implements INotificationSupport {

	private long firstCallTime;

	/**
	 * Created lazily by the first listener registration; while null, triggerEvent drops every
	 * event.
	 */
	private EventDispatcher dispatcher;

	private long lastResponseTime;

	private long startTime;

	private long stopTime;

	private int totalCalls;

	private int totalErrors;

	private int totalRetries;

	private int totalProcessingTime;

	public void addNotificationListener(EventType type,
			INotificationListener listener) {
		if (dispatcher == null) {
			dispatcher = new EventDispatcher(this);
		}
		dispatcher.addNotificationListener(type, listener);
	}

	public float getAvgCallsPerHour() {
		long time = getWorkingTime();
		if (time == 0) {
			return 0;
		}
		// Float arithmetic: 10 calls over 7,200,000 ms gives 3,600,000 × 10 / 7,200,000 = 5.0
		// calls per hour.
		return (3600.0f * 1000) * getTotalCalls() / time;
	}

	public float getAvgCallsPerSecond() {
		long time = getWorkingTime();
		if (time == 0) {
			return 0;
		}
		// 10 calls over 5,000 ms gives 1000 × 10 / 5000 = 2.0 calls per second.
		return 1000.0f * getTotalCalls() / time;
	}

	public int getAvgTimePerCall() {
		if (getTotalCalls() == 0) {
			return 0;
		}
		// Integer division truncates: 1,000 ms over 3 calls gives 333.
		return getTotalProcessingTime() / getTotalCalls();
	}

	public long getFirstCallTime() {
		return firstCallTime;
	}

	public long getLastResponseTime() {
		return lastResponseTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public int getTotalCalls() {
		return totalCalls;
	}

	public int getTotalErrors() {
		return totalErrors;
	}

	public int getTotalProcessingTime() {
		return totalProcessingTime;
	}

	public int getTotalRetries() {
		return totalRetries;
	}

	public long getWorkingTime() {
		// Zero until both the first call and the last response are set, which the rate getters
		// treat as "no rate".
		return getLastResponseTime() - getFirstCallTime();
	}

	public void removeNotificationListener(EventType type,
			INotificationListener listener) {
		dispatcher.removeNotificationListener(type, listener);
	}

	public void setFirstCallTime(long firstCallTime) {
		this.firstCallTime = firstCallTime;
		// Each setter reports 0 as the old value, not the previous field value.
		triggerChanged("firstCallTime", 0, firstCallTime);
	}

	public void setLastResponseTime(long lastResponseTime) {
		this.lastResponseTime = lastResponseTime;
		triggerChanged("lastResponseTime", 0, lastResponseTime);
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
		triggerChanged("startTime", 0, startTime);
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
		triggerChanged("stopTime", 0, stopTime);
	}

	public void setTotalCalls(int totalCalls) {
		this.totalCalls = totalCalls;
		triggerChanged("totalCalls", 0, totalCalls);
		// The derived averages change with the call count, so listeners are told to re-read them;
		// 0 is a placeholder for both the old and the new value.
		triggerChanged("avgCallsPerHour", 0, 0);
		triggerChanged("avgCallsPerSecond", 0, 0);
		triggerChanged("avgTimePerCall", 0, 0);
	}

	public void setTotalErrors(int totalErrors) {
		this.totalErrors = totalErrors;
		triggerChanged("totalErrors", 0, totalErrors);
	}

	public void setTotalProcessingTime(int totalProcessingTime) {
		this.totalProcessingTime = totalProcessingTime;
		triggerChanged("totalProcessingTime", 0, totalProcessingTime);
	}

	public void setTotalRetries(int totalRetries) {
		this.totalRetries = totalRetries;
		triggerChanged("totalRetries", 0, totalRetries);
	}

	protected void triggerChanged(Object attribute, Object oldValue,
			Object newValue) {
		Event event = new AttributeChangedEvent(this, attribute, oldValue,
				newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event event) {
		if (dispatcher == null) {
			return;
		}
		dispatcher.triggerEvent(event);
	}
}
