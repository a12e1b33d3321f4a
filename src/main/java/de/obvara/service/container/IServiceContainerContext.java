package de.obvara.service.container;

import de.obvara.service.api.IServiceContext;
import de.obvara.tools.attribute.IAttributeSupport;
import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;

/**
 * A group of services under one path within a {@link IServiceContainerContainer}. It owns the
 * sessions of its services.
 */
public interface IServiceContainerContext extends IAttributeSupport, IStartStop,
		IServiceContainerDecoratorHost {

	/**
	 * Create a fresh service for this context. It is not yet registered.
	 */
	IServiceContainerService createServiceContainerService();

	/**
	 * Create and register a new session.
	 * 
	 * @param id
	 *            The session id or null for a generated one
	 * @param args
	 *            Arguments that may define the session expiration
	 */
	IServiceContainerSession createServiceContainerSession(String id, IArgs args)
			throws ObjectCreationException;

	String getId();

	String getPath();

	IServiceContainerContainer getServiceContainerContainer();

	IServiceContainerService[] getServiceContainerServices();

	IServiceContainerSessionRegistry getServiceContainerSessionRegistry();

	/**
	 * @return The context view handed to the services.
	 */
	IServiceContext getServiceContext();

	/**
	 * @return The default expiration of new sessions.
	 */
	ExpirationPredicate getSessionExpiration();

	IServiceContainerService lookupServiceContainerService(String id);

	void registerServiceContainerService(IServiceContainerService service);

	void setSessionExpiration(ExpirationPredicate sessionExpiration);

	void unregisterServiceContainerService(IServiceContainerService service);

}
