/*
 * Maps a service's lifecycle onto named calls on an IInvocationSupport. init and destroy call
 * "_OnInit" and "_OnDestroy" with arguments holding the service and its config, and either may be
 * absent. invoke calls the method named by the request, or "_OnService" when the name is empty,
 * and stores the result as the response value. On failure invokeError gives the implementor's
 * "_OnError" a chance to supply the value instead. Attribute and config access go to the wrapped
 * service.
 */
package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.IInvocationSupport;
import de.obvara.tools.reflect.MethodException;
import de.obvara.tools.reflect.MethodExecutionException;
import de.obvara.tools.reflect.MethodNotFoundException;
import de.obvara.tools.string.StringTools;

/**
 * Adapter from {@link IService} to {@link IInvocationSupport}
 */
public class Service2InvocationAdapter implements IService {

	private final IInvocationSupport implementor;

	private final IService service;

	public Service2InvocationAdapter(IService service, IInvocationSupport implementor) {
		super();
		this.service = service;
		this.implementor = implementor;
	}

	protected IArgs createArgs() {
		IArgs result = Args.create();
		// Lifecycle callbacks get a fresh argument set rather than any request arguments.
		result.put("_service", service);
		result.put("_config", service.getServiceConfig());
		return result;
	}

	@Override
	public void destroy() throws ServiceException {
		try {
			// A missing "_OnDestroy" is ignored, and any other failure is rethrown as
			// ServiceException.
			implementor.invoke("_OnDestroy", createArgs());
		} catch (MethodNotFoundException e) {
			// optional callback
		} catch (Exception e) {
			throw ExceptionTools.unwrapTyped(e, ServiceException.class);
		}
	}

	@Override
	public Object getAttribute(Object key) {
		return service.getAttribute(key);
	}

	public IInvocationSupport getImplementor() {
		return implementor;
	}

	@Override
	public IServiceConfig getServiceConfig() {
		return service.getServiceConfig();
	}

	@Override
	public void init(IServiceConfig config) throws ServiceException {
		try {
			implementor.invoke("_OnInit", createArgs());
		} catch (MethodNotFoundException e) {
			// optional callback
		} catch (Exception e) {
			throw ExceptionTools.unwrapTyped(e, ServiceException.class);
		}
	}

	@Override
	public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
		try {
			String name = request.getName();
			if (StringTools.isEmpty(name)) {
				// With no request name, e.g. null or "", the call goes to "_OnService".
				name = "_OnService";
			}
			Object result = implementor.invoke(name, request.getArgs());
			response.setValue(result);
		} catch (Exception e) {
			// Every exception from the call or from setValue takes the error path.
			invokeError(request, response, e);
		}
	}

	/**
	 * Calls "_OnError" with the failure in the request arguments and uses its result as the
	 * response value. A missing handler becomes a MethodExecutionException naming the request.
	 * When a MethodException is caught, the original exception e, not the handler's, is unwrapped
	 * and thrown as ServiceException.
	 */
	protected void invokeError(IServiceRequest request, IServiceResponse response, Exception e)
			throws ServiceException {
		IArgs args = request.getArgs();
		// This writes into the request's own arguments object, so "_exception" stays visible to
		// anyone holding the request afterwards.
		args.put("_exception", e);
		try {
			Object result = null;
			try {
				result = implementor.invoke("_OnError", args);
			} catch (MethodNotFoundException ignore) {
				throw new MethodExecutionException(request.getName(), e);
			}
			response.setValue(result);
		} catch (MethodException inner) {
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
