package de.obvara.service.servlet.common;

import de.obvara.service.container.IServiceContainerService;

/**
 * A protocol servlet that serves one container service: the service container creates it and
 * hands it the service before it is mapped.
 */
public interface IServiceContainerServiceServlet {

	void setServiceContainerService(IServiceContainerService serviceContainerService);
}
