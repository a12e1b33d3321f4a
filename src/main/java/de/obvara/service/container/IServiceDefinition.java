package de.obvara.service.container;

import de.obvara.service.api.IService;

/**
 * The definition of a service within a container.
 */
public interface IServiceDefinition {

	/**
	 * @return true if the id can't be changed.
	 */
	boolean isReadOnlyId();

	void setService(IService service);

}
