package de.obvara.service.container;

import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.attribute.IAttributeSupport;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.component.ISuspendResume;
import de.obvara.tools.event.INotificationSupport;
import de.obvara.tools.functor.IArgs;

import java.util.Map;

/**
 * <p>
 * Define the services provided by a service container instance for the
 * framework.
 * 
 * <p>
 * hides details of service implementation however is not meant to be
 * implemented by applications to be independent of the implementation of
 * servicecontainer.
 * 
 * <p>
 * Permits an application to register context containers.
 * 
 * @see {@link IServiceContainerContext}, {@link IServiceContainerService}
 * @see {@link IServiceContainer}
 * 
 */
public interface IServiceContainerContainer extends IAttributeSupport,
		IStartStop, ISuspendResume, INotificationSupport,
		IServiceContainerDecoratorHost {

	/**
	 * Create a fresh instance of {@link IServiceContainerContext}.
	 * <p>
	 * The context services are not initialized and have not yet been started.
	 * 
	 * @return A fresh instance of {@link IServiceContainerContext}.
	 */
	IServiceContainerContext createServiceContainerContext();

	/**
	 * Execute the service found at path with the given arguments and context map. Implementations
	 * may refuse this. CommonServiceContainer always throws a ServiceException with "not
	 * supported". Callers should be prepared for that and not rely on a result. The context map is
	 * passed through unchanged to the implementation.
	 */
	Object execute(String path, IArgs args, Map<String, Object> context) throws ServiceException;

	/**
	 * @return The unique id of this service container instance
	 */
	String getId();

	/**
	 * The public container view.
	 * 
	 * @return The public container view.
	 */
	public IServiceContainer getServiceContainer();

	/**
	 * The current list of registered {@link IServiceContainerContext}
	 * instances.
	 * 
	 * @return The current list of registered
	 *         {@link IServiceContainerContext} instances.
	 */
	IServiceContainerContext[] getServiceContainerContexts();

	/**
	 * Whether the service container will start when the owning application
	 * starts.
	 * 
	 * @return <code>true</code> if the service container will start when the
	 *         owning application starts.
	 */
	boolean isAutoStart();

	/**
	 * Lookup a service context with given unique id.
	 * 
	 * @param id
	 *            The id to look for.
	 * 
	 * @return a service context with given unique id or null.
	 */
	IServiceContainerContext lookupServiceContainerContext(String id);

	/**
	 * Register a new service context at this service container.
	 * 
	 * @param context
	 *            {@link IServiceContainerContext} instance to add to internal
	 *            list of {@link IServiceContainerContext} instances.
	 * @throws NullPointerException
	 *             When parameter was <null>
	 */
	void registerServiceContainerContext(IServiceContainerContext context);

	/**
	 * Unregister an existing {@link IServiceContainerContext} at this service
	 * container.
	 * 
	 * @param context
	 *            The context to remove
	 * 
	 */
	void unregisterServiceContainerContext(IServiceContainerContext context);

}
