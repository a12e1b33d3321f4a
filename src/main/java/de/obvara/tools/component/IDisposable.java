package de.obvara.tools.component;

/**
 * A component that releases its resources when disposed.
 */
public interface IDisposable {

	void dispose();

	boolean isDisposed();

}
