/*
 * Runs every finally functor collected for a request, then passes on to the wrapped service's own
 * finally handling. Each functor is called with a fresh placeholder target and empty args. A
 * failure is logged as a warning, and the remaining functors still run.
 */
package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.common.ServiceContext;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.FunctorCall;
import de.obvara.tools.functor.IFunctor;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceContainerDecoratorFinalizer extends
		ServiceContainerDecoratedService {

	private final static Logger Log = LoggerFactory.getLogger(ServiceContainerDecoratorFinalizer.class);

	public ServiceContainerDecoratorFinalizer(
			ServiceContainerService serviceContainerService, IService decorated) {
		super(serviceContainerService, decorated);
	}

	@Override
	protected void invokeFinally(IServiceRequest request) {
		List<IFunctor> tempList = ServiceContext.getFinally(request);
		for (Iterator<IFunctor> iterator = tempList.iterator(); iterator
				.hasNext();) {
			IFunctor functor = iterator.next();
			try {
				functor.perform(new FunctorCall(new Object(), new Args()));
			} catch (Exception e) {
				Log.warn("error performing service finally functor", e); //$NON-NLS-1$
			}
		}
		// Reached after all functors, whatever they threw.
		super.invokeFinally(request);
	}

}
