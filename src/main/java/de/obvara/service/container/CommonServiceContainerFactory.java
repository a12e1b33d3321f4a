package de.obvara.service.container;

import de.obvara.tools.component.IInitializeable;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.IArgs;

/**
 * Base of the service container factories: a subclass creates the container, and the factory
 * calls its initializeAfterCreation, so it is ready to be configured.
 */
public abstract class CommonServiceContainerFactory implements IFactory<IServiceContainerContainer> {

	public CommonServiceContainerFactory() {
		super();
	}

	/**
	 * @return A new, not yet initialized container.
	 */
	protected abstract IServiceContainerContainer basicCreateInstance(IArgs args);

	@Override
	public IServiceContainerContainer createInstance(IArgs args) {
		IServiceContainerContainer container = basicCreateInstance(args);
		if (container instanceof IInitializeable) {
			((IInitializeable) container).initializeAfterCreation();
		}
		return container;
	}
}
