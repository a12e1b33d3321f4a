package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.functor.IArgs;

/**
 * A service of a {@link IServiceContainerContext}, as seen by the framework.
 */
public interface IServiceContainerService extends IServiceContainerBehavior,
		IStartStop {

	/**
	 * @return A new request for the method with args, attached to session (may be null).
	 */
	IServiceContainerServiceRequest createServiceRequest(String method,
			IArgs args, IServiceContainerSession session);

	IServiceContainerServiceResponse createServiceResponse();

	/**
	 * Destroy the initialized service.
	 */
	void destroy() throws ServiceException;

	/**
	 * @return The configuration handed to the service on initialization.
	 */
	IServiceConfig getConfig();

	/**
	 * @return The service wrapped by all decorators; the object to invoke.
	 */
	IService getDecoratedService();

	String getId();

	/**
	 * @return The path of the service within its context.
	 */
	String getPath();

	/**
	 * @return The path of the service including the context path.
	 */
	String getQualifiedPath();

	/**
	 * @return The real, uninitialized and unwrapped {@link IService} implementor.
	 */
	IService getService();

	/**
	 * Initialize the service.
	 */
	void init() throws ServiceException;

}
