/*
 * Supplies a service context rooted at "/" with no init parameters and an in-memory attribute map,
 * holding a given container or a new NoopServiceContainer by default. Attributes live only in this
 * instance and are lost with it.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.IServiceContext;
import de.obvara.tools.attribute.AttributeMap;

public class NoopServiceContext implements IServiceContext {

    private IServiceContainer serviceContainer;

    /**
     * Created eagerly, so attribute calls never meet a null map.
     */
    private AttributeMap attributes = new AttributeMap();

    public NoopServiceContext() {
        this(new NoopServiceContainer());
    }

    public NoopServiceContext(IServiceContainer serviceContainer) {
        super();
        this.serviceContainer = serviceContainer;
    }

    @Override
    public Object getAttribute(Object key) {
        return attributes.get(key);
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
    public String getPath() {
        // The context path is fixed at "/".
        return "/";
    }

    @Override
    public IServiceContainer getServiceContainer() {
        return serviceContainer;
    }

    @Override
    public Object removeAttribute(Object key) {
        return attributes.removeAttribute(key);
    }

    @Override
    public Object setAttribute(Object key, Object value) {
        return attributes.setAttribute(key, value);
    }

}
