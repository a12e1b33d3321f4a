package de.obvara.tools.component;

/**
 * A component that can be suspended and resumed.
 */
public interface ISuspendResume {

	boolean isSuspended();

	void resume();

	void suspend();

}
