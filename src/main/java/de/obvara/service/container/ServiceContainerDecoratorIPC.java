/*
 * Wraps service calls with IPC marshalling and a per-session IPC scope. Before the call, it
 * restores the scope stored in the container session into IPCScope and unmarshals the request
 * args. After the call, it marshals the response value, saves the current scope back into the
 * session and clears IPCScope. Between calls the scope is kept only in the session attribute.
 */
package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.ServiceBreakException;
import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.ipc.IIPCScope;
import de.obvara.tools.ipc.IPCMarshaller;
import de.obvara.tools.ipc.IPCScope;
import de.obvara.tools.session.ISession;

import java.io.IOException;

public class ServiceContainerDecoratorIPC extends ServiceContainerDecoratedService {

	private static final Attribute ATTR_IPC_SCOPE = new Attribute("ipcScope");

	public ServiceContainerDecoratorIPC(ServiceContainerService serviceContainerService, IService decorated) {
		super(serviceContainerService, decorated);
	}

	@Override
	protected IServiceResponse invokeAfter(IServiceRequest request, IServiceResponse response) throws ServiceException {
		// marshal the response value
		IPCMarshaller marshaller = new IPCMarshaller();
		try {
			Object value = response.getValue();
			Object newValue = marshaller.marshal(value);
			response.setValue(newValue);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		if (IPCScope.lookup() != null) {
			ISession session = request.getSession();
			session.setAttribute(ATTR_IPC_SCOPE, IPCScope.lookup());
		}
		// Cleared even when no scope was present, so no scope carries over to whatever runs next.
		IPCScope.set(null);
		return super.invokeAfter(request, response);
	}

	@Override
	protected void invokeBefore(IServiceRequest request, IServiceResponse response) throws ServiceBreakException,
			ServiceException {
		super.invokeBefore(request, response);
		IIPCScope scope = null;
		// Requires a container service request; any other request type fails with
		// ClassCastException.
		IServiceContainerServiceRequest tempRequest = (IServiceContainerServiceRequest) request;
		IServiceContainerSession session = tempRequest.getServiceContainerSession();
		if (session != null) {
			scope = (IIPCScope) session.getSession().getAttribute(ATTR_IPC_SCOPE);
		}
		// Sets the scope before unmarshalling, and a request without a session starts with a null
		// scope.
		IPCScope.set(scope);
		try {
			new IPCMarshaller().unmarshal(request.getArgs());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

}
