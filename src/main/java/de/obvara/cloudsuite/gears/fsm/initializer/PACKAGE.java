/*
 * Final class with a private constructor, so it has no outside instances.
 */
package de.obvara.cloudsuite.gears.fsm.initializer;

final class PACKAGE {
	private PACKAGE() {
	}
}
