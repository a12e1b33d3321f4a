/*
 * Dispatches each invocation to a functor chosen by the request name, with the request's
 * arguments, rather than to functors configured on the service. The service's expression evaluator
 * is attached to the current thread for the duration of the call and detached in a finally block.
 * Failures are unwrapped to a ServiceException and propagate without any error handler.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.CommonService;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.ThreadContextAwareResolver;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.FunctorTools;
import de.obvara.tools.functor.IArgs;

public class GenericFunctorService extends CommonService {

	public GenericFunctorService() {
		super();
	}

	public GenericFunctorService(IFactory factory) {
		super(factory);
	}

	@Override
	public void invoke(IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		IStringEvaluator tempResolver = getExpressionEvaluator();
		ThreadContextAwareResolver.attach(tempResolver);
		try {
			Object result = null;
			IArgs args = request.getArgs();
			// The arguments are prepared in place before the functor runs.
			prepareArgsInvoke(args);
			try {
				// The request name selects the functor; a failure leaves the response value
				// untouched.
				result = FunctorTools.perform(request.getName(), request.getArgs());
			} catch (Exception e) {
				throw ExceptionTools.unwrapTyped(e,
						ServiceException.class);
			}
			response.setValue(result);
		} finally {
			ThreadContextAwareResolver.detach(tempResolver);
		}
	}
}
