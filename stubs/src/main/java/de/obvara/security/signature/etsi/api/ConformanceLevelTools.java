// Stands in for a type of the security library that comes with the Gears microservice's client (not part of this project).
package de.obvara.security.signature.etsi.api;

public class ConformanceLevelTools {

	/**
	 * @param target
	 *            the level wanted, or null for none
	 * @param current
	 *            the level reached, or null for none
	 * @return whether current is below target
	 */
	public static boolean isAugmentationNecessary(ConformanceLevel target, ConformanceLevel current) {
		return target != null && (current == null || current.compareTo(target) < 0);
	}

	private ConformanceLevelTools() {
	}
}
