package de.obvara.service.api;

/**
 * A service: initialized once with its config, then invoked per request, then destroyed.
 */
public interface IService {

	void destroy() throws ServiceException;

	Object getAttribute(Object key);

	IServiceConfig getServiceConfig();

	void init(IServiceConfig config) throws ServiceException;

	void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException;

	Object removeAttribute(Object key);

	/**
	 * @return The previous value.
	 */
	Object setAttribute(Object key, Object value);

}
