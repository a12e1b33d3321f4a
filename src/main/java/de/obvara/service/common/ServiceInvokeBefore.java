package de.obvara.service.common;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.tools.event.Event;

/**
 * Fired before a service is invoked; the source is the request. A listener that vetoes the event
 * ends the invocation; the value it set on the response is the result.
 */
public class ServiceInvokeBefore extends Event {

	private static final long serialVersionUID = 1L;

	private final transient IServiceResponse response;

	public ServiceInvokeBefore(IServiceRequest request, IServiceResponse response) {
		super(request);
		this.response = response;
	}

	public IServiceResponse getResponse() {
		return response;
	}

}
