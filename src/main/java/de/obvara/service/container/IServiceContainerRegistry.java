package de.obvara.service.container;

/**
 * The registry of the {@link IServiceContainerContainer} instances, looked up by id.
 */
public interface IServiceContainerRegistry {

	/**
	 * @return an array with all current {@link IServiceContainerContainer} objects
	 */
	IServiceContainerContainer[] getServiceContainers();

	/**
	 * @return the container with the given id or null
	 */
	IServiceContainerContainer lookupServiceContainer(String id);

	/**
	 * Register a container, replacing one with the same id.
	 */
	void registerServiceContainer(IServiceContainerContainer container);

	void unregisterServiceContainer(IServiceContainerContainer container);

}
