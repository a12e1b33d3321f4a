// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.validator.service.augmentor.api;

/**
 * The conformance level that the validation pipeline is asked for, one of the levels of
 * {@link de.obvara.security.signature.etsi.api.ConformanceLevel}.
 */
public class ConformanceLevel {

	/**
	 * @return the level named by value (see
	 *         {@link de.obvara.security.signature.etsi.api.ConformanceLevel#create(Object)}), or null
	 *         if value names none
	 */
	public static ConformanceLevel create(Object value) {
		de.obvara.security.signature.etsi.api.ConformanceLevel level =
				de.obvara.security.signature.etsi.api.ConformanceLevel.create(value);
		return level == null ? null : new ConformanceLevel(level);
	}

	private final de.obvara.security.signature.etsi.api.ConformanceLevel level;

	private ConformanceLevel(de.obvara.security.signature.etsi.api.ConformanceLevel level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return level.toString();
	}
}
