package de.obvara.tools.component;

/**
 * Initialization hooks of a component.
 */
public interface IInitializeable {

	/**
	 * Called once the component is constructed and configured.
	 */
	void initializeAfterConstruction();

	/**
	 * Called once the component is created.
	 */
	void initializeAfterCreation();

}
