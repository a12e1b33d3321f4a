package de.obvara.service.container;

import de.obvara.tools.component.IDisposable;
import de.obvara.tools.component.IExpirationSupport;
import de.obvara.tools.session.ISession;

/**
 * An interface to handle the scope of something like a user session. This is an
 * optional part of each service container.
 * <p>
 * A session could be created on demand by a just initiating service container
 * component like a servlet filter, the http session lifecycle or an upper
 * application part. In any case, the session id is used as key to the
 * {@link IServiceContainerSessionManager} to lookup the
 * {@link IServiceContainerSession}.
 * 
 */
public interface IServiceContainerSession extends IDisposable, IExpirationSupport {

	/**
	 * @return The session id the session is identified by.
	 */
	String getId();

	/**
	 * @return The {@link ISession} the service container deals with.
	 */
	ISession getSession();

	/**
	 * @return <code>true</code> if the session is currently be used for a
	 *         request
	 */
	boolean isActive();

	/**
	 * @return <code>true</code> if the session has been marked as disposed by a
	 *         removal operator.
	 */
	boolean isDisposed();

	/**
	 * Mark the session as active.
	 * 
	 * @param active
	 */
	void setActive(boolean active);

}
