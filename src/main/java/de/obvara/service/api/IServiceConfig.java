package de.obvara.service.api;

/**
 * The configuration handed to a service on init.
 */
public interface IServiceConfig extends IConfig {

	String getId();

	IServiceContainer getServiceContainer();

	IServiceContext getServiceContext();

}
