package de.obvara.service.container;

import de.obvara.service.api.ServiceException;

/**
 * Publishes a service of a context.
 */
public interface IServiceBinding {

	void bind(IServiceContainerService service, IServiceContainerContext context)
			throws ServiceException;

}
