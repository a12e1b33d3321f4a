// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.validator.service.reportcreator.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transform with which the validation pipeline creates its report: an implementation and its args.
 */
public class DtoReportCreatorTransform {

	private Object implementation;

	private final Map<String, Object> args = new LinkedHashMap<>();

	public Object getImplementation() {
		return implementation;
	}

	public void setImplementation(Object implementation) {
		this.implementation = implementation;
	}

	public Map<String, Object> getArgs() {
		return args;
	}

	public void setArg(String name, Object value) {
		args.put(name, value);
	}
}
