package de.obvara.tools.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Base for monitors with a name (which is also the logger name), a log level and a log cycle. A
 * log cycle of n > 0 asks the monitor to log its figures after every n-th section; 0 means never.
 */
abstract public class AbstractMonitor implements IMonitor {

	private String name;

	private Level level = Level.DEBUG;

	private int logCycle;

	protected AbstractMonitor() {
		this.name = getClass().getName();
	}

	protected AbstractMonitor(String name) {
		this.name = name;
	}

	public Level getLevel() {
		return level;
	}

	public int getLogCycle() {
		return logCycle;
	}

	@Override
	public Logger getLogger() {
		return LoggerFactory.getLogger(getName());
	}

	public String getName() {
		return name;
	}

	protected void log(String message) {
		getLogger().atLevel(getLevel()).log(message);
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setLogCycle(int logCycle) {
		this.logCycle = logCycle;
	}

	public void setName(String name) {
		this.name = name;
	}
}
