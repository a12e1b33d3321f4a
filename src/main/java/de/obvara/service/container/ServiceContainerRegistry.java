package de.obvara.service.container;

/**
 * Static holder for the process-wide registry, starting as a StandardServiceContainerRegistry.
 */
public class ServiceContainerRegistry {

    /**
     * The active {@link IServiceContainerRegistry} instance the service
     * containers are registered in.
     */
    private static IServiceContainerRegistry ACTIVE = new StandardServiceContainerRegistry();

    /**
     * Get the {@link IServiceContainerRegistry} instance the service containers
     * are currently registered in.
     * 
     * @return The current {@link IServiceContainerRegistry} instance
     */
    public final static IServiceContainerRegistry get() {
        return ACTIVE;
    }

    /**
     * Set the active {@link IServiceContainerRegistry} instance
     * 
     * @param factory
     *            The factory to use
     */
    public final static void set(IServiceContainerRegistry factory) {
        // Replaces the registry for all later get() calls. The field has no synchronization, so
        // set it before other threads call get().
        ACTIVE = factory;
    }

}
