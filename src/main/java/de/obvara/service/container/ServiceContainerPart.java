/*
 * Holds a fixed owning container for parts of a service container. The constructor stores the
 * container and also installs it as the inherited context, so context-based lookups such as class
 * loader and file environment go through it. Serialization extends the inherited attributes with
 * the container id, so each part's stored form names its container.
 */
package de.obvara.service.container;

import de.obvara.tools.component.ComponentInternalException;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;

/**
 * Base class for <code>ServiceContainer</code> elements (ArgDecoder,
 * ServiceRequestManager, ...) that depend on their container context.
 */
public abstract class ServiceContainerPart extends ServiceContainerObject {

    /**
     * The ServiceContainerContainer this instance is part of.
     */
    private final CommonServiceContainer serviceContainerContainer;

    protected ServiceContainerPart(CommonServiceContainer serviceContainer) {
        super();
        this.serviceContainerContainer = serviceContainer;
        // The inherited setContext only stores the value. Its checked ConfigurationException is
        // rethrown as the unchecked ComponentInternalException.
        try {
            setContext(serviceContainer);
        } catch (ConfigurationException e) {
            // should not happen
            throw new ComponentInternalException(e);
        }
    }

    protected CommonServiceContainer basicGetServiceContainerContainer() {
        return serviceContainerContainer;
    }

    @Override
    public IServiceContainerContainer getServiceContainerContainer() {
        return serviceContainerContainer;
    }

    @Override
    public void serialize(IElement element) throws ElementSerializationException {
        super.serialize(element);
        // The container must already have an id, since getId is called on it unguarded.
        element.setAttributeValue("container",
                getServiceContainerContainer().getId());
    }

}
