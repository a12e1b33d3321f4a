/*
 * Holds a product's id, version, main flag and context, set through setters and read only by
 * toString; id a, version 2, main true and no context give "a 2 (main)".
 */
package de.obvara.tools.license;

/**
 * A product that asks the license environment for its license.
 */
public class LicenseProduct {

	private String id;
	private String version;
	private boolean main;
	private Object context;

	public void setId(String id) {
		this.id = id;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	@Override
	public String toString() {
		return id + " " + version + (main ? " (main)" : "") + (context == null ? "" : " in " + context);
	}
}
