package de.obvara.tools.component;

/**
 * A component with a started state.
 */
public interface IStartStop {

	boolean isStarted();

	void start();

	void stop();

}
