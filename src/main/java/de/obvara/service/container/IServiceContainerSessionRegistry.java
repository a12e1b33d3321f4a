package de.obvara.service.container;

/**
 * The registry of the {@link IServiceContainerSession} instances of a context.
 */
public interface IServiceContainerSessionRegistry {

	/**
	 * @return The session with the given id, or null if there is none or it has expired.
	 */
	IServiceContainerSession lookupSession(String sessionId);

}
