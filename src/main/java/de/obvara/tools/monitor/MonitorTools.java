package de.obvara.tools.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorTools {

	private static final Map<String, IMonitor> monitors = new ConcurrentHashMap<String, IMonitor>();

	/**
	 * The monitor shared under name; a {@link TimeMonitor} is created on first use.
	 */
	public static IMonitor getMonitor(String name) {
		return monitors.computeIfAbsent(name, TimeMonitor::new);
	}

	private MonitorTools() {
	}
}
