/*
 * Supplies an IServiceContainer with no init parameters: getInitParameter returns null for every
 * name and the name list is empty, while the attribute methods delegate to a per-instance
 * AttributeMap.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceContainer;
import de.obvara.tools.attribute.AttributeMap;

/**
 * Container with no init parameters. Each instance has its own attribute map.
 */
public class NoopServiceContainer implements IServiceContainer {

    private AttributeMap attributes = new AttributeMap();

    @Override
    public Object getAttribute(Object key) {
        return attributes.getAttribute(key);
    }

    @Override
    public String getId() {
        // The id is the runtime class name, so every instance of one class shares it.
        return getClass().getName();
    }

    @Override
    public String getInitParameter(String name) {
        return null;
    }

    @Override
    public String[] getInitParameterNames() {
        return new String[0];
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
