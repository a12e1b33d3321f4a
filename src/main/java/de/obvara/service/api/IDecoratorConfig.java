package de.obvara.service.api;

/**
 * The configuration handed to a decorator on init.
 */
public interface IDecoratorConfig extends IConfig {

	String getId();

	IServiceContainer getServiceContainer();

}
