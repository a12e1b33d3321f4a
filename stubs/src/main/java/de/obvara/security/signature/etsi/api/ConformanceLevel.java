// Stands in for a type of the security library that comes with the Gears microservice's client (not part of this project).
package de.obvara.security.signature.etsi.api;

/**
 * The ETSI baseline conformance levels of a signature, lowest first: B-B (signed), B-T (with a timestamp),
 * B-LT (with validation data), B-LTA (with archive timestamps).
 */
public enum ConformanceLevel {

	B_B("B-B"), B_T("B-T"), B_LT("B-LT"), B_LTA("B-LTA");

	/**
	 * @param value
	 *            a level's name such as "B-T" (case does not matter)
	 * @return the level, or null for null or an empty name
	 * @throws IllegalArgumentException
	 *             if value names no level
	 */
	public static ConformanceLevel create(Object value) {
		if (value == null) {
			return null;
		}
		String name = value.toString().trim();
		if (name.isEmpty()) {
			return null;
		}
		for (ConformanceLevel level : values()) {
			if (level.label.equalsIgnoreCase(name)) {
				return level;
			}
		}
		throw new IllegalArgumentException("Unknown conformance level: " + name);
	}

	private final String label;

	ConformanceLevel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
