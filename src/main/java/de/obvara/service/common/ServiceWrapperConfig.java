/*
 * Holds a service context and a map of init parameters. It answers ids and the container from the
 * context, and parameter queries from the map.
 */
package de.obvara.service.common;

import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.IServiceContext;

import java.util.HashMap;
import java.util.Map;

public class ServiceWrapperConfig implements IServiceConfig {

	final private IServiceContext context;
	/**
	 * Kept as the caller's map, so putInitParameter and removeInitParameter change that same map.
	 */
	final private Map<String, String> initParameters;

	public ServiceWrapperConfig(IServiceContext context,
			Map<String, String> initParameters) {
		super();
		this.context = context;
		this.initParameters = initParameters;
	}

	public String getContainerId() {
		// Derived through the context on each call, not stored.
		return getServiceContainer().getId();
	}

	public String getId() {
		return context.getId();
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public String[] getInitParameterNames() {
		return initParameters.keySet().toArray(
				new String[initParameters.size()]);
	}

	public Map<String, String> getInitParameters() {
		// Returns a fresh copy, so changes by the caller do not reach this config.
		return new HashMap<String, String>(initParameters);
	}

	public IServiceContainer getServiceContainer() {
		return context.getServiceContainer();
	}

	public IServiceContext getServiceContext() {
		return context;
	}

	protected void putInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	protected void removeInitParameter(String name) {
		initParameters.remove(name);
	}
}
