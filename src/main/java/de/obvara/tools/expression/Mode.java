package de.obvara.tools.expression;

/**
 * How far the content that is evaluated is trusted.
 */
public enum Mode {
	TRUSTED, UNTRUSTED
}
