/*
 * Maps a service's lifecycle onto methods of a plain object, called reflectively through
 * ObjectTools.basicInvoke with a single IArgs argument. init and destroy call "_OnInit" and
 * "_OnDestroy" with arguments holding the service and its config, and either method may be absent.
 * invoke calls the method named by the request, or "_OnService" when the name is empty, and stores
 * its result as the response value. A failure is routed to invokeError, which lets "_OnError"
 * supply the value. Attribute and config access go to the wrapped service.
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
import de.obvara.tools.reflect.MethodException;
import de.obvara.tools.reflect.MethodExecutionException;
import de.obvara.tools.reflect.MethodNotFoundException;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.tools.string.StringTools;

/**
 * Adapter from {@link IService} to Java Bean
 */
public class Service2PojoAdapter implements IService {

	/**
	 * Any object; its callbacks are found by name, each taking one IArgs parameter.
	 */
	private final Object implementor;

	private final IService service;

	public Service2PojoAdapter(IService service, Object implementor) {
		super();
		this.service = service;
		this.implementor = implementor;
	}

	protected IArgs createArgs() {
		// Lifecycle callbacks get a fresh argument set holding the service and its config.
		IArgs result = Args.create();
		result.put("_service", service);
		result.put("_config", service.getServiceConfig());
		return result;
	}

	@Override
	public void destroy() throws ServiceException {
		try {
			String name = "_OnDestroy";
			IArgs args = createArgs();
			// The arguments are wrapped in a one-element array, so the target method must accept a
			// single argument. If it is missing, the MethodNotFoundException is ignored.
			ObjectTools.basicInvoke(implementor, name, new Object[] { args });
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

	public Object getImplementor() {
		return implementor;
	}

	@Override
	public IServiceConfig getServiceConfig() {
		return service.getServiceConfig();
	}

	@Override
	public void init(IServiceConfig config) throws ServiceException {
		try {
			String name = "_OnInit";
			IArgs args = createArgs();
			ObjectTools.basicInvoke(implementor, name, new Object[] { args });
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

			IArgs args = request.getArgs();

			// The request's arguments object is passed as the sole argument, so the method can
			// read and change it.
			Object result = ObjectTools.basicInvoke(implementor, name, new Object[] { args });
			response.setValue(result);
		} catch (Exception e) {
			invokeError(request, response, e);
		}
	}

	/**
	 * Puts the failure into the request arguments under "_exception" and calls "_OnError". If the
	 * method is missing, a MethodExecutionException naming the request is thrown. When a
	 * MethodException is caught, the original exception e is unwrapped to ServiceException and
	 * thrown, so the handler's own failure is not what the caller sees.
	 */
	protected void invokeError(IServiceRequest request, IServiceResponse response, Exception e)
			throws ServiceException {
		IArgs args = request.getArgs();
		args.put("_exception", e);
		try {
			Object result = null;
			try {
				result = ObjectTools.basicInvoke(implementor, "_OnError", new Object[] { args });
			} catch (MethodNotFoundException ignore) {
				throw new MethodExecutionException(request.getName(), e);
			}
			// Reached only when "_OnError" returned, and its result replaces any response value.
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
