package de.obvara.service.container;

/**
 * A container part that may belong to a {@link IServiceContainerContext}.
 */
public interface IServiceContainerBehavior {

	/**
	 * @return The owning context or null when the part belongs to the container itself.
	 */
	IServiceContainerContext getServiceContainerContext();

}
