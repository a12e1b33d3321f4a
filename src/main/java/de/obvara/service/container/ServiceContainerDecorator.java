/*
 * A container part whose implementor is an IDecorator, built from the implementor element and
 * handed the inner DecoratorConfig as its view of id, init parameters, container and string
 * evaluator. It can belong to a whole container, to a context or to a single service, and only the
 * service form records that service. On start the decorator is initialized before the base start.
 * On stop the base stops first and the decorator is destroyed last. Serialization reuses the base
 * output and renames the element to "decorator".
 */
package de.obvara.service.container;

import de.obvara.service.api.IDecorator;
import de.obvara.service.api.IDecoratorConfig;
import de.obvara.service.api.IServiceContainer;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;

public class ServiceContainerDecorator extends ServiceContainerBehavior
		implements IServiceContainerDecorator {

	/**
	 * Delegates each call back to the outer decorator, so it reflects later changes to id and
	 * parameters.
	 */
	class DecoratorConfig implements IDecoratorConfig, IStringEvaluatorSupport {

		@Override
		public String getId() {
			return ServiceContainerDecorator.this.getId();
		}

		@Override
		public String getInitParameter(String name) {
			return ServiceContainerDecorator.this.getInitParameter(name);
		}

		@Override
		public String[] getInitParameterNames() {
			return ServiceContainerDecorator.this.getInitParameterNames();
		}

		@Override
		public IServiceContainer getServiceContainer() {
			return ServiceContainerDecorator.this.getServiceContainerContainer()
					.getServiceContainer();
		}

		@Override
		public IStringEvaluator getStringEvaluator() {
			return ServiceContainerDecorator.this.getStringEvaluator();
		}

	}

	private final IDecoratorConfig config;

	/**
	 * Null unless the decorator was created for a single service.
	 */
	private final IServiceContainerService serviceContainerService;

	protected ServiceContainerDecorator(CommonServiceContainer serviceContainer) {
		super(serviceContainer);
		this.config = new DecoratorConfig();
		this.serviceContainerService = null;
	}

	protected ServiceContainerDecorator(ServiceContainerContext serviceContext) {
		super(serviceContext);
		this.config = new DecoratorConfig();
		this.serviceContainerService = null;
	}

	protected ServiceContainerDecorator(ServiceContainerService service) {
		// Takes the context from the service, so a service-level decorator shares its service's
		// context and container.
		super(service.basicGetServiceContainerContext());
		this.config = new DecoratorConfig();
		this.serviceContainerService = service;
	}

	@Override
	protected void basicStart() throws Exception {
		// getDecorator may create the implementor lazily here. With no implementor element,
		// nothing is initialized.
		if (getDecorator() != null) {
			getDecorator().initDecorator(getConfig());
		}
		super.basicStart();
	}

	@Override
	protected void basicStop() throws Exception {
		super.basicStop();
		if (getDecorator() != null) {
			getDecorator().destroyDecorator();
		}
	}

	@Override
	protected MapResolver createExpressionEvaluator() {
		MapResolver resolver = MapResolver.createStrict();
		// Expressions resolve under the single key "config", backed by a new
		// ServiceContainerDecoratorResolver.
		resolver.put("config", getStringEvaluator());
		return resolver;
	}

	@Override
	protected IServiceContainerDecorator createServiceContainerDecorator() {
		// decorators have no nested decorators
		return null;
	}

	@Override
	public IDecoratorConfig getConfig() {
		return config;
	}

	@Override
	public IDecorator getDecorator() {
		return (IDecorator) getImplementor();
	}

	@Override
	protected Class getImplementorType() {
		return IDecorator.class;
	}

	public IServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

	@Override
	public IStringEvaluator getStringEvaluator() {
		return new ServiceContainerDecoratorResolver(this);
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setName("decorator");
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		setImplementor(decorator);
	}

}
