package de.obvara.service.container;

/**
 * A container part that holds {@link IServiceContainerDecorator} instances.
 */
public interface IServiceContainerDecoratorHost {

	/**
	 * @return The decorators registered at this host, in registration order.
	 */
	IServiceContainerDecorator<?>[] getServiceContainerDecorators();

}
