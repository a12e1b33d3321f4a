package de.obvara.tools.license;

/**
 * A license file found by a {@link LicenseLoader}.
 */
public class License {

	private final String source;

	public License(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return source;
	}
}
