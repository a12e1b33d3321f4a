/*
 * Runs a service through an IFunctor. init passes the config to the functor when it supports a
 * context, invoke performs the functor with the request's arguments and stores the result as the
 * response value, and destroy disposes the functor when it is disposable. Attribute and config
 * access go straight to the wrapped service. Exceptions from these steps go through
 * ExceptionTools.unwrapTyped and are thrown as ServiceException.
 */
package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.component.IDisposable;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.FunctorCall;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;

/**
 * Adapter from {@link IService} to {@link IFunctor}
 */
public class Service2FunctorAdapter implements IService {

	/**
	 * Receives the calls; init and destroy touch it only when it implements the matching
	 * interface.
	 */
	private final IFunctor implementor;

	/**
	 * Backs attribute and config access.
	 */
	private final IService service;

	public Service2FunctorAdapter(IService service, IFunctor implementor) {
		super();
		this.service = service;
		this.implementor = implementor;
	}

	protected IArgs createArgs() {
		// Builds arguments holding the wrapped service under "_service" and its config under
		// "_config".
		IArgs result = Args.create();
		result.put("_service", service);
		result.put("_config", service.getServiceConfig());
		return result;
	}

	@Override
	public void destroy() throws ServiceException {
		try {
			if (implementor instanceof IDisposable) {
				((IDisposable) implementor).dispose();
			}
		} catch (Exception e) {
			throw ExceptionTools.unwrapTyped(e, ServiceException.class);
		}
	}

	@Override
	public Object getAttribute(Object key) {
		return service.getAttribute(key);
	}

	public IFunctor getImplementor() {
		return implementor;
	}

	@Override
	public IServiceConfig getServiceConfig() {
		return service.getServiceConfig();
	}

	@Override
	public void init(IServiceConfig config) throws ServiceException {
		try {
			if (implementor instanceof IContextSupport) {
				((IContextSupport) implementor).setContext(config);
			}
		} catch (Exception e) {
			throw ExceptionTools.unwrapTyped(e, ServiceException.class);
		}
	}

	@Override
	public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
		try {
			IArgs args = request.getArgs();
			// The request's arguments object is handed over unchanged, with null as the call's
			// first value.
			IFunctorCall call = new FunctorCall(null, args);
			Object result = implementor.perform(call);
			response.setValue(result);
		} catch (Exception e) {
			// Exceptions from perform or setValue end up as ServiceException, so a failed call
			// leaves the response value unset.
			throw ExceptionTools.unwrapTyped(e, ServiceException.class);
		}
	}

	@Override
	public Object removeAttribute(Object key) {
		return service.removeAttribute(key);
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return service.setAttribute(key, value);
	}

}
