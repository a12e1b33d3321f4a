/*
 * Wraps services so that each invocation publishes events through the wrapper's own
 * EventDispatcher. Before an invocation the superclass check runs first, then a
 * ServiceInvokeBefore event is dispatched, and a listener veto becomes a ServiceBreakException
 * carrying the event's response. After an invocation a ServiceInvokeAfter event carries the
 * response, and whatever response listeners leave on it is returned.
 */
package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.event.INotificationSupport;

public class ServiceInterceptionDecorator extends CommonDecorator {

	protected class ServiceInterceptionService extends DecoratedService implements INotificationSupport {
		private EventDispatcher dispatcher = new EventDispatcher(this);

		public ServiceInterceptionService(IService decorated) {
			super(decorated);
		}

		public void addNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.addNotificationListener(type, listener);
		}

		@Override
		protected IServiceResponse invokeAfter(IServiceRequest request, IServiceResponse response) {
			// Listeners may replace the response, so the returned value can differ from the one
			// passed in.
			ServiceInvokeAfter accept = new ServiceInvokeAfter(request);
			accept.setResponse(response);
			dispatcher.handleEvent(accept);
			return accept.getResponse();
		}

		@Override
		protected void invokeBefore(IServiceRequest request, IServiceResponse response)
				throws ServiceBreakException, ServiceException {
			super.invokeBefore(request, response);
			ServiceInvokeBefore intercept = new ServiceInvokeBefore(request, response);
			dispatcher.handleEvent(intercept);
			if (intercept.isVetoed()) {
				throw new ServiceBreakException(intercept.getResponse());
			}
		}

		public void removeNotificationListener(EventType type, INotificationListener listener) {
			dispatcher.removeNotificationListener(type, listener);
		}

	}

	@Override
	protected IService createService(IService decorated) {
		return new ServiceInterceptionService(decorated);
	}

}
