package de.obvara.service.common;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.tools.event.Event;

/**
 * Fired after a service was invoked; the source is the request. A listener may replace the
 * response.
 */
public class ServiceInvokeAfter extends Event {

	private static final long serialVersionUID = 1L;

	private transient IServiceResponse response;

	public ServiceInvokeAfter(IServiceRequest request) {
		super(request);
	}

	public IServiceResponse getResponse() {
		return response;
	}

	public void setResponse(IServiceResponse response) {
		this.response = response;
	}

}
