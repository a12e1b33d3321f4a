/*
 * Abstract base for a service that builds an inner service during its own init, configures it from
 * a derived parameter map, and forwards each request to it. Subclasses supply the inner service
 * and may adjust the parameters or the request through protected hooks. Invocation attaches the
 * expression evaluator to the current thread for the duration of the call.
 */
package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.ThreadContextAwareResolver;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.common.DeclarationIO;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.HashMap;
import java.util.Map;

/**
 * A service implementation that uses and decorates some inner service.
 * 
 * 
 */
abstract public class ServiceWrapper extends CommonService {

	/**
	 * Null until basicInit runs; after init it holds whatever createWrappedService returned.
	 */
	private IService wrappedService;

	public ServiceWrapper() {
		super();
	}

	public ServiceWrapper(IFactory factory) {
		super(factory);
	}

	@Override
	protected void basicDestroy() throws ServiceException {
		// The finally block makes sure the parent teardown runs even when the inner service's
		// destroy throws.
		try {
			IService service = getWrappedService();
			if (service != null) {
				service.destroy();
			}
		} finally {
			super.basicDestroy();
		}
	}

	@Override
	protected void basicInit(IServiceConfig config) throws ServiceException {
		// The parent is initialised first, so the wrapper's own state exists before the inner
		// service is created. createWrappedService must return non-null, because init is called on
		// its result straight away.
		super.basicInit(config);

		setWrappedService(createWrappedService());
		getWrappedService().init(createWrappedServiceConfig(config));
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// An absent "invoke" child leaves the existing declaration block untouched. When present,
		// the block is cleared first, so its declarations replace, rather than add to, earlier
		// ones.
		IElement invokeElement = element.element("invoke");
		if (invokeElement != null) {
			try {
				getDeclarationBlockInvoke().clear();
				new DeclarationIO().deserializeDeclarationBlock(
						getDeclarationBlockInvoke(), invokeElement);
			} catch (ObjectCreationException e) {
				throw new ConfigurationException(e);
			}

		}
	}

	protected void createWrappedParametersCopy(
			Map<String, String> wrappedParameters, IServiceConfig config) {
		// Copies every init parameter by name; a name already in the map, for example from the
		// defaults hook, is overwritten.
		for (String name : config.getInitParameterNames()) {
			wrappedParameters.put(name, config.getInitParameter(name));
		}
	}

	protected Map<String, String> createWrappedParametersDefault(
			Map<String, String> parameters) {
		// Hook whose return value the caller ignores, so an override must fill the given map in
		// place.
		return parameters;
	}

	protected Map<String, String> createWrappedParametersOverwrite(
			Map<String, String> parameters) {
		return parameters;
	}

	/**
	 * Factory for creating a wrapped request for wrapped decoration.
	 */
	protected IServiceRequest createWrappedRequest(IServiceRequest request)
			throws ServiceException {
		// Prepares the request's args in place and returns the same request object, so the release
		// hook later receives the original request.
		IArgs args = request.getArgs();
		prepareArgsInvoke(args);
		return request;
	}

	protected abstract IService createWrappedService() throws ServiceException;

	/**
	 * Create a wrapped configuration to be used for the wrapped Service.
	 */
	protected IServiceConfig createWrappedServiceConfig(
			IServiceConfig config) {
		// Order decides which value wins: if the default sets "a"="1", the config has "a"="2" and
		// the overwrite hook sets "a"="3", the inner service sees "3".
		Map<String, String> wrappedParameters = new HashMap<String, String>();
		createWrappedParametersDefault(wrappedParameters);
		createWrappedParametersCopy(wrappedParameters, config);
		createWrappedParametersOverwrite(wrappedParameters);
		return new ServiceWrapperConfig(config
				.getServiceContext(), wrappedParameters);
	}

	protected IService getWrappedService() throws ServiceException {
		return wrappedService;
	}

	@Override
	final public void invoke(IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		// The resolver is attached before the request is built, so both createWrappedRequest and
		// the inner service see it on this thread.
		IStringEvaluator resolver = getExpressionEvaluator();
		ThreadContextAwareResolver.attach(resolver);
		IServiceRequest wrappedRequest = null;
		try {
			wrappedRequest = createWrappedRequest(request);
			IService service = getWrappedService();
			// With no inner service the call does nothing and leaves the response untouched.
			if (service != null) {
				service.invoke(wrappedRequest, response);
			}
		} finally {
			// If createWrappedRequest threw, wrappedRequest is still null and the release hook is
			// skipped; the resolver is detached either way.
			if (wrappedRequest != null) {
				releaseWrappedRequest(wrappedRequest);
			}
			ThreadContextAwareResolver.detach(resolver);
		}
	}

	/**
	 * Do request release tasks.
	 */
	protected void releaseWrappedRequest(IServiceRequest request) {
	}

	protected void setWrappedService(IService wrappedService) {
		this.wrappedService = wrappedService;
	}
}
