package de.obvara.service.container;

import de.obvara.service.api.IServiceRequest;

/**
 * The container side of a service request.
 */
public interface IServiceContainerServiceRequest {

	/**
	 * @return The keys of the attributes set on the request.
	 */
	Object[] getAttributeKeys();

	/**
	 * @return The session attached to the request or null.
	 */
	IServiceContainerSession getServiceContainerSession();

	/**
	 * @return The request handed to the service.
	 */
	IServiceRequest getServiceRequest();

	void setServiceContainerSession(IServiceContainerSession session);

}
