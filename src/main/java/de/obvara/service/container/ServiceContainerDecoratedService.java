/*
 * A DecoratedService wrapper that also keeps the owning ServiceContainerService, which subclasses
 * read through getServiceContainerService.
 */
package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.common.DecoratedService;

public class ServiceContainerDecoratedService extends DecoratedService {

	private final ServiceContainerService serviceContainerService;

	public ServiceContainerDecoratedService(ServiceContainerService serviceContainerService, IService decorated) {
		super(decorated);
		this.serviceContainerService = serviceContainerService;
	}

	public ServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

}
