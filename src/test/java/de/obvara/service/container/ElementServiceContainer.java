package de.obvara.service.container;

import de.obvara.claptz.io.DescriptorInstrument;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.IElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * A container built as a library caller builds one: from the elements of an extension of
 * "com.cabaret.service" (a container element and service elements), with the default context
 * ServiceInstaller makes; services are called as the servlets call them.
 */
public class ElementServiceContainer extends CommonServiceContainer {

	/**
	 * @param xml
	 *            an "extension" element holding the container and its services
	 */
	public static ElementServiceContainer create(String xml) throws Exception {
		Path file = Files.createTempFile("extension", ".xml");
		IElement extension;
		try {
			Files.writeString(file, xml);
			extension = DescriptorInstrument.read(file.toUri().toURL());
		} finally {
			Files.delete(file);
		}
		ElementServiceContainer container = new ElementServiceContainer();
		container.configure(extension.element("container"));
		ServiceContainerContext context = (ServiceContainerContext) container.createServiceContainerContext();
		context.setId("");
		container.registerServiceContainerContext(context);
		for (Iterator<IElement> it = extension.elementIterator("service"); it.hasNext();) {
			ServiceContainerService service = (ServiceContainerService) context.createServiceContainerService();
			service.configure(it.next());
			context.registerServiceContainerService(service);
		}
		return container;
	}

	public static Args args(Object... namesAndValues) {
		Args args = Args.create();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			args.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return args;
	}

	public Object invoke(String serviceId, String name, IArgs args) throws ServiceException {
		ServiceContainerService service = (ServiceContainerService) lookupServiceContainerContext("")
				.lookupServiceContainerService(serviceId);
		IServiceContainerServiceRequest request = service.createServiceRequest(name, args, null);
		IServiceResponse response = service.createServiceResponse().getServiceResponse();
		service.getDecoratedService().invoke(request.getServiceRequest(), response);
		return response.getValue();
	}

	@Override
	protected boolean isBindToProtocolSessionDefault() {
		return false;
	}
}
