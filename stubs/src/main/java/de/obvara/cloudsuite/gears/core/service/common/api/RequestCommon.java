// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.common.api;

import de.obvara.tools.functor.IArgs;

/**
 * The common part of the requests to the Gears microservice.
 */
public abstract class RequestCommon {

	private String label;

	private IArgs options;

	private IArgs variables;

	private String configuration;

	private IArgs args;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public IArgs getOptions() {
		return options;
	}

	public void setOptions(IArgs options) {
		this.options = options;
	}

	public IArgs getVariables() {
		return variables;
	}

	public void setVariables(IArgs variables) {
		this.variables = variables;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public IArgs getArgs() {
		return args;
	}

	public void setArgs(IArgs args) {
		this.args = args;
	}
}
