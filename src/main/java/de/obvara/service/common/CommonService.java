package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.common.DeclarationBlock;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.infoset.IElementSerializable;

/**
 * Base for services. init keeps the config and then calls basicInit; destroy calls basicDestroy.
 * Subclasses implement invoke.
 */
public abstract class CommonService implements IService, IElementConfigurable,
		IElementSerializable, IContextSupport {

	private final AttributeMap attributes = new AttributeMap();

	private Object context;

	/**
	 * Declarations evaluated into the args of every invoke, see prepareArgsInvoke.
	 */
	private final DeclarationBlock declarationBlockInvoke = new DeclarationBlock();

	private IServiceConfig serviceConfig;

	public CommonService() {
		this(null);
	}

	public CommonService(IFactory factory) {
		super();
	}

	protected void basicDestroy() throws ServiceException {
	}

	protected void basicInit(IServiceConfig config) throws ServiceException {
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
	}

	@Override
	public void destroy() throws ServiceException {
		basicDestroy();
	}

	@Override
	public Object getAttribute(Object key) {
		return attributes.getAttribute(key);
	}

	public Object getContext() {
		return context;
	}

	protected DeclarationBlock getDeclarationBlockInvoke() {
		return declarationBlockInvoke;
	}

	/**
	 * Resolves "config.*" through the service config, when the config offers a string evaluator
	 * (the container's config does: id, path, containerId, param.&lt;name&gt;).
	 */
	protected IStringEvaluator getExpressionEvaluator() {
		MapResolver resolver = MapResolver.createStrict();
		if (getServiceConfig() instanceof IStringEvaluatorSupport) {
			resolver.put("config", ((IStringEvaluatorSupport) getServiceConfig()).getStringEvaluator());
		}
		return resolver;
	}

	/**
	 * The config id once initialized, the class name before.
	 */
	public String getLabel() {
		if (getServiceConfig() == null) {
			return getClass().getName();
		}
		return getServiceConfig().getId();
	}

	@Override
	public IServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	/**
	 * The config is kept before basicInit runs, so getServiceConfig already answers there.
	 */
	@Override
	public void init(IServiceConfig config) throws ServiceException {
		this.serviceConfig = config;
		basicInit(config);
	}

	@Override
	public abstract void invoke(IServiceRequest request, IServiceResponse response)
			throws ServiceException;

	/**
	 * Puts "_service" (this) and "_config" (the service config) into args.
	 */
	protected void prepareArgs(IArgs args) {
		args.put("_service", this);
		args.put("_config", getServiceConfig());
	}

	/**
	 * Like prepareArgs, then evaluates the invoke declarations into args.
	 */
	protected void prepareArgsInvoke(IArgs args) throws ServiceException {
		prepareArgs(args);
		try {
			getDeclarationBlockInvoke().evaluate(args);
		} catch (EvaluationException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public Object removeAttribute(Object key) {
		return attributes.removeAttribute(key);
	}

	/**
	 * Writes the class name, so the service can be created again from the element.
	 */
	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		element.setAttributeValue("class", getClass().getName());
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return attributes.setAttribute(key, value);
	}

	@Override
	public void setContext(Object context) throws ConfigurationException {
		this.context = context;
	}

}
