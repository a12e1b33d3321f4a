package de.obvara.service.container;

import de.obvara.service.api.IServiceResponse;

/**
 * The container side of a service response.
 */
public interface IServiceContainerServiceResponse {

	/**
	 * @return The response handed to the service.
	 */
	IServiceResponse getServiceResponse();

}
