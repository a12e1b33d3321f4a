package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.IStartStop;

/**
 * A service of a {@link IServiceContainerContext}, as seen by the framework.
 */
public interface IServiceContainerService extends IServiceContainerBehavior,
		IStartStop {

	/**
	 * Destroy the initialized service.
	 */
	void destroy() throws ServiceException;

	/**
	 * @return The configuration handed to the service on initialization.
	 */
	IServiceConfig getConfig();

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
