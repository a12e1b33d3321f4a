/*
 * Base for container parts that wrap an implementor object, built lazily from the configured
 * "implementor" child element and then given this part as its context. Subclasses name the
 * expected implementor type through getImplementorType. getImplementor builds the object on first
 * use, setImplementor stores it and wires in the context, and serialize writes it back out under
 * an "implementor" element. A part belongs either to a whole container, with no context, or to a
 * service context, whose container it shares.
 */
package de.obvara.service.container;

import de.obvara.tools.component.ComponentInternalException;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.reflect.ObjectCreationException;

public abstract class ServiceContainerBehavior extends ServiceContainerPart
		implements IServiceContainerBehavior {

	/**
	 * Null when the part was built for a container alone; set when it belongs to a service
	 * context.
	 */
	private final ServiceContainerContext serviceContainerContext;

	private Object implementor;

	protected ServiceContainerBehavior(CommonServiceContainer serviceContainer) {
		super(serviceContainer);
		this.serviceContainerContext = null;
	}

	protected ServiceContainerBehavior(ServiceContainerContext serviceContext) {
		super(serviceContext.basicGetServiceContainerContainer());
		this.serviceContainerContext = serviceContext;
	}

	protected ServiceContainerContext basicGetServiceContainerContext() {
		return serviceContainerContext;
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
	}

	/**
	 * Returns null when the configuration has no implementor element. Object creation failures are
	 * rethrown as configuration errors.
	 */
	protected Object createImplementor() throws ConfigurationException {
		IElement implementorElement = getElement().element("implementor");
		if (implementorElement != null) {
			try {
				return ElementTools.createObject(implementorElement,
						getImplementorType(), this, Args.create());
			} catch (ObjectCreationException e) {
				throw new ConfigurationException(e);
			}
		}
		return null;
	}

	/**
	 * A null result from createImplementor leaves the field null, so creation is tried again on
	 * every later call. Configuration errors surface here as unchecked ComponentInternalException.
	 */
	protected Object getImplementor() {
		if (implementor == null) {
			try {
				setImplementor(createImplementor());
			} catch (ConfigurationException e) {
				throw new ComponentInternalException(e);
			}
		}
		return implementor;
	}

	/**
	 * Type the implementor element must produce; passed on to ElementTools.createObject.
	 */
	protected abstract Class getImplementorType();

	@Override
	public IServiceContainerContext getServiceContainerContext() {
		return serviceContainerContext;
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		IElement implementorElement = element.newElementMapped("implementor");
		// Writes an empty "implementor" child when there is no implementor. Calling getImplementor
		// here may create the implementor as a side effect.
		if (getImplementor() instanceof IElementSerializable) {
			((IElementSerializable) getImplementor())
					.serialize(implementorElement);
		} else if (getImplementor() != null) {
			implementorElement.setAttributeValue("class", getImplementor()
					.getClass().getName());
		}
	}

	protected void setImplementor(Object implementor) {
		this.implementor = implementor;
		// Runs for lazily created and injected implementors alike, so both receive this part as
		// their context.
		if (implementor instanceof IContextSupport) {
			try {
				((IContextSupport) implementor).setContext(this);
			} catch (ConfigurationException e) {
				throw new ServiceContainerException(e);
			}
		}
	}

}
