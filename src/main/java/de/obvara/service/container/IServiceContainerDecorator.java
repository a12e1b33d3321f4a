package de.obvara.service.container;

import de.obvara.service.api.IDecorator;
import de.obvara.service.api.IDecoratorConfig;
import de.obvara.tools.component.IStartStop;

/**
 * The container part holding an {@link IDecorator} implementor.
 */
public interface IServiceContainerDecorator<T extends IDecorator> extends IStartStop {

	/**
	 * @return The configuration the decorator is initialized with.
	 */
	IDecoratorConfig getConfig();

	/**
	 * @return The decorator implementor or null if none is configured.
	 */
	T getDecorator();

	String getId();

	void setDecorator(T decorator);

}
