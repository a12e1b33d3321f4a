package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;

/**
 * Wraps a service and runs hooks around its init, invoke and destroy. Subclasses override the
 * hooks; each phase runs
 * <pre>
 * before, the decorated call, after
 * on failure: error (retry for a {@link ServiceRetryException} in invoke)
 * always: finally
 * </pre>
 * The default error and retry hooks rethrow, so a failure passes on unless a subclass handles it.
 * In invoke, a {@link ServiceBreakException} from invokeBefore skips the call and invokeAfter, and
 * its value becomes the result.
 */
public class DecoratedService implements IService {

	private final IService decorated;

	public DecoratedService(IService decorated) {
		super();
		this.decorated = decorated;
	}

	@Override
	public void destroy() throws ServiceException {
		try {
			destroyBefore();
			decorated.destroy();
			destroyAfter();
		} catch (Exception e) {
			destroyError(e);
		} finally {
			destroyFinally();
		}
	}

	protected void destroyAfter() throws ServiceException {
	}

	protected void destroyBefore() throws ServiceException {
	}

	protected void destroyError(Throwable e) throws ServiceException {
		rethrow(e);
	}

	protected void destroyFinally() {
	}

	@Override
	public Object getAttribute(Object key) {
		return decorated.getAttribute(key);
	}

	@Override
	public IServiceConfig getServiceConfig() {
		return decorated.getServiceConfig();
	}

	@Override
	public void init(IServiceConfig config) throws ServiceException {
		try {
			initBefore(config);
			decorated.init(config);
			initAfter(config);
		} catch (Exception e) {
			initError(config, e);
		} finally {
			initFinally(config);
		}
	}

	protected void initAfter(IServiceConfig config) throws ServiceException {
	}

	protected void initBefore(IServiceConfig config) throws ServiceException {
	}

	protected void initError(IServiceConfig config, Throwable e) throws ServiceException {
		rethrow(e);
	}

	protected void initFinally(IServiceConfig config) {
	}

	/**
	 * The request is attached to {@link ServiceContext} for the whole call, including
	 * invokeFinally.
	 */
	@Override
	public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
		ServiceContext.attach(this, request);
		try {
			try {
				invokeBefore(request, response);
			} catch (ServiceBreakException e) {
				// A break carrying the response itself leaves the value that is already set.
				if (e.getValue() != response) {
					response.setValue(e.getValue());
				}
				return;
			}
			decorated.invoke(request, response);
			IServiceResponse result = invokeAfter(request, response);
			// invoke can't return another response object, so a replacement passes on its value.
			if (result != response) {
				response.setValue(result.getValue());
			}
		} catch (ServiceRetryException e) {
			invokeRetry(request, response, e);
		} catch (Exception e) {
			invokeError(request, response, e);
		} finally {
			try {
				invokeFinally(request);
			} finally {
				ServiceContext.detach();
			}
		}
	}

	/**
	 * @return The response to pass on, by default the given one.
	 */
	protected IServiceResponse invokeAfter(IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		return response;
	}

	protected void invokeBefore(IServiceRequest request, IServiceResponse response)
			throws ServiceBreakException, ServiceException {
	}

	protected void invokeError(IServiceRequest request, IServiceResponse response, Throwable e)
			throws ServiceException {
		rethrow(e);
	}

	protected void invokeFinally(IServiceRequest request) {
	}

	protected void invokeRetry(IServiceRequest request, IServiceResponse response,
			ServiceRetryException e) throws ServiceException {
		throw e;
	}

	@Override
	public Object removeAttribute(Object key) {
		return decorated.removeAttribute(key);
	}

	/**
	 * Unchecked exceptions pass unchanged; any other exception is wrapped.
	 */
	private void rethrow(Throwable e) throws ServiceException {
		if (e instanceof ServiceException) {
			throw (ServiceException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		throw new ServiceException(e);
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return decorated.setAttribute(key, value);
	}

}
