/*
 * Holds one integer as a range whose first and last values are equal.
 */
package de.obvara.tools.number;

/**
 * A single integer.
 */
public class NumberInstance extends NumberWrapper {

	public NumberInstance(int value) {
		super();
		addRange(value, value);
	}
}
