package de.obvara.service.api;

/**
 * Wraps services with additional behavior. A decorator is initialized once and then decorates
 * every service it is attached to.
 */
public interface IDecorator {

	/**
	 * @return The service to be called in place of the given one.
	 */
	IService decorate(IService service);

	void destroyDecorator() throws ServiceException;

	void initDecorator(IDecoratorConfig config) throws ServiceException;

}
