/*
 * Runs a service whose lifecycle is delegated to four optional functors: one on init, one per
 * invocation, one on failure and one on destroy. Init and destroy call their functor with fresh
 * arguments tagged "_OnInit" or "_OnDestroy"; invoke adds the request name, request and response
 * to the request's own arguments, and stores the functor's result in the response. Invocation runs
 * with the service's expression evaluator attached to the current thread and detached again in
 * every case. Any invocation failure is routed to invokeError, which either rethrows it as a
 * ServiceException or lets the error functor produce the response value.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.CommonService;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.ThreadContextAwareResolver;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.FunctorCall;
import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;

public class FunctorService extends CommonService {

	private IFunctor<?> destroyFunctor;

	private IFunctor<?> errorFunctor;

	private IFunctor<?> initFunctor;

	private IFunctor<?> invokeFunctor;

	public FunctorService() {
		super();
	}

	public FunctorService(IFactory factory) {
		super(factory);
	}

	@Override
	protected void basicDestroy() throws ServiceException {
		try {
			IFunctor<?> functor = getDestroyFunctor();
			if (functor != null) {
				IArgs args = new Args();
				prepareArgs(args);
				args.put("_name", "_OnDestroy");
				IFunctorCall call = createFunctorCall(args);
				functor.perform(call);
			}
		} catch (Exception e) {
			throw ExceptionTools.unwrapTyped(e,
					ServiceException.class);
		}
		super.basicDestroy();
	}

	@Override
	protected void basicInit(IServiceConfig config) throws ServiceException {
		// The base initialisation runs first, so the init functor sees a fully initialised
		// service.
		super.basicInit(config);
		try {
			IFunctor<?> functor = getInitFunctor();
			if (functor != null) {
				IArgs args = Args.create();
				prepareArgs(args);
				args.put("_name", "_OnInit");
				IFunctorCall call = createFunctorCall(args);
				functor.perform(call);
			}
		} catch (Exception e) {
			// Unlike destroy, init searches the whole cause chain for a ServiceException.
			throw ExceptionTools.unwrapTypedFromChain(e,
					ServiceException.class);
		}
	}

	/**
	 * Each call gets a new plain Object as its first argument together with the given arguments.
	 */
	protected IFunctorCall createFunctorCall(IArgs args) {
		return new FunctorCall(new Object(), args);
	}

	public IFunctor<?> getDestroyFunctor() {
		return destroyFunctor;
	}

	public IFunctor<?> getErrorFunctor() {
		return errorFunctor;
	}

	public IFunctor<?> getInitFunctor() {
		return initFunctor;
	}

	public IFunctor<?> getInvokeFunctor() {
		return invokeFunctor;
	}
	
	@Override
	final public void invoke(IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		// The evaluator is bound to the thread only for this invocation; the finally block
		// detaches it even when the error path throws.
		IStringEvaluator tempResolver = getExpressionEvaluator();
		ThreadContextAwareResolver.attach(tempResolver);
		try {
			Object result = null;
			IFunctor<?> functor = getInvokeFunctor();
			if (functor != null) {
				// The request's own argument object is modified in place, so these reserved keys
				// stay visible to the caller after the call, and the request must carry arguments
				// before it is invoked.
				IArgs args = request.getArgs();
				prepareArgsInvoke(args);
				args.put("_name", request.getName());
				// pass the request and response to the functor
				args.put("_request", request);
				args.put("_response", response);
				IFunctorCall call = createFunctorCall(args);
				result = functor.perform(call);
			}
			// Without an invoke functor the response value is set to null.
			response.setValue(result);
		} catch (Exception e) {
			// The failure is unwrapped before the error handling sees it.
			invokeError(request, response, ExceptionTools.unwrap(e));
		} finally {
			ThreadContextAwareResolver.detach(tempResolver);
		}
	}

	protected void invokeError(IServiceRequest request, IServiceResponse response,
			Throwable e) throws ServiceException {
		IFunctor<?> functor = getErrorFunctor();
		if (functor == null) {
			// With no error functor, a ServiceException anywhere in the cause chain is rethrown as
			// is; any other failure is wrapped in a new ServiceException.
			ServiceException serviceException = ExceptionTools.getFromChain(e,
					ServiceException.class);
			if (serviceException != null) {
				throw serviceException;
			}
			throw new ServiceException(e);
		}
		IArgs args = request.getArgs();
		// The error functor receives the failure under "_exception", alongside the keys already
		// put there by invoke.
		args.put("_exception", e);
		IFunctorCall call = createFunctorCall(args);
		try {
			Object result = functor.perform(call);
			response.setValue(result);
		} catch (FunctorException inner) {
			// If the error functor itself fails, the original failure, not the error functor's, is
			// turned into the ServiceException that is thrown.
			throw ExceptionTools.unwrapTyped(e,
					ServiceException.class);
		}
	}

    protected void release(String name, IArgs args) throws ServiceException {
	}

    public void setDestroyFunctor(IFunctor<?> destroyFunctor) {
		this.destroyFunctor = destroyFunctor;
	}

    public void setErrorFunctor(IFunctor<?> errorFunctor) {
		this.errorFunctor = errorFunctor;
	}

    public void setInitFunctor(IFunctor<?> initFunctor) {
		this.initFunctor = initFunctor;
	}

    public void setInvokeFunctor(IFunctor<?> serviceFunctor) {
		this.invokeFunctor = serviceFunctor;
	}

}
