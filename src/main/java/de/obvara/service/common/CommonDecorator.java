package de.obvara.service.common;

import de.obvara.service.api.IDecorator;
import de.obvara.service.api.IDecoratorConfig;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.infoset.IElementSerializable;

/**
 * Base for decorators. Each decorated service is wrapped by the {@link DecoratedService} that
 * createService returns.
 */
public abstract class CommonDecorator implements IDecorator, IElementConfigurable,
		IElementSerializable {

	private IDecoratorConfig decoratorConfig;

	private IElement element;

	/**
	 * Keeps the element, so subclasses can read their own attributes through getElement.
	 */
	@Override
	public void configure(IElement element) throws ConfigurationException {
		this.element = element;
	}

	protected abstract IService createService(IService decorated);

	@Override
	public IService decorate(IService service) {
		return createService(service);
	}

	@Override
	public void destroyDecorator() throws ServiceException {
	}

	/**
	 * Null until initDecorator has run.
	 */
	protected IDecoratorConfig getDecoratorConfig() {
		return decoratorConfig;
	}

	protected IElement getElement() {
		return element;
	}

	/**
	 * Resolves templates such as "${container.id}" against the container of the decorator
	 * config, then the global evaluator in UNTRUSTED mode. Requires initDecorator to have run.
	 */
	protected IStringEvaluator getTemplateEvaluator() {
		MapResolver resolver = MapResolver.createStrict();
		IServiceContainer container = getDecoratorConfig().getServiceContainer();
		if (container instanceof IStringEvaluatorSupport) {
			resolver.put("container", ((IStringEvaluatorSupport) container).getStringEvaluator());
		}
		return TaggedStringEvaluator.decorate(resolver, ExpressionEvaluator.get(Mode.UNTRUSTED));
	}

	@Override
	public void initDecorator(IDecoratorConfig config) throws ServiceException {
		this.decoratorConfig = config;
	}

	/**
	 * Writes the class name, so the decorator can be created again from the element.
	 */
	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		element.setAttributeValue("class", getClass().getName());
	}

}
