/*
 * Supplies a service configuration with no init parameters, whose id is its class name and whose
 * container comes from its service context. Without arguments it builds its own
 * NoopServiceContext.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.IServiceContext;

public class NoopServiceConfig implements IServiceConfig {

    private IServiceContext serviceContext;

    public NoopServiceConfig() {
        this(new NoopServiceContext());
    }

    public NoopServiceConfig(IServiceContext context) {
        super();
        this.serviceContext = context;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }

    @Override
    public String getInitParameter(String name) {
        // No parameters exist, so every name yields null.
        return null;
    }

    @Override
    public String[] getInitParameterNames() {
        // Returns a new empty array on each call, never null.
        return new String[0];
    }

    @Override
    public IServiceContainer getServiceContainer() {
        // Delegates to the context, so a context without a container yields whatever that context
        // returns.
        return getServiceContext().getServiceContainer();
    }

    @Override
    public IServiceContext getServiceContext() {
        return serviceContext;
    }
}
