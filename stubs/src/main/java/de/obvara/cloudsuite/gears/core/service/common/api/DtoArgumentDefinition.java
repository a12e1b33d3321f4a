// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.common.api;

/**
 * An argument definition: a value for the argument at a path.
 */
public class DtoArgumentDefinition {

	private String path;

	private Object value;

	public String getPath() {
		return path;
	}

	public Object getValue() {
		return value;
	}
}
