package de.obvara.service.container;

/**
 * Creates the {@link IServiceBinding} used to publish services of a container.
 */
public interface IServiceBindingFactory {

	/**
	 * @return The binding or null to use the container's default binding.
	 */
	IServiceBinding createBinding(IServiceContainerContainer container);

}
