package de.obvara.tools.result;

/**
 * A result that stands for a plain value.
 */
public interface ILiteralResult<T> {

	T getValue();
}
