/*
 * Installs, updates and removes service containers and services described by extension elements
 * named "container" and "service", and hands any other element name to the superclass handler.
 * Containers are created from the element and registered in the global ServiceContainerRegistry.
 * Services are created in, looked up in and removed from the context with the empty id of the
 * container named by their "container" attribute. Attachment operations whose object is a
 * container are sorted ahead of the rest. Lookup and creation failures that these methods catch
 * are logged with the extension and element, and the method returns null instead of throwing.
 */
package de.obvara.service.common;

import de.obvara.claptz.IExtension;
import de.obvara.claptz.impl.ExtensionOperation;
import de.obvara.claptz.impl.ExtensionPointHandlerAdapter;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.IServiceContainerContext;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.ServiceContainerContext;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.event.Level;

public class ServiceInstaller extends ExtensionPointHandlerAdapter {
	private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(ServiceInstaller.class);

	public static final String XE_CONTAINER = "container";

	public static final String XE_SERVICE = "service";

	/**
	 * Id of the extension point whose installer ServiceLauncher looks up and runs at start.
	 */
	public static final String XP_SERVICE = "com.cabaret.service";

	@Override
	protected List<ExtensionOperation> basicGetAttachments(IExtension extension) {
		List<ExtensionOperation> tempList = super.basicGetAttachments(extension);
		// The arguments are swapped so containers sort first: if o1 is a container and o2 is not,
		// Boolean.compare(false, true) gives -1 and o1 comes first. Collections.sort is stable, so
		// operations of the same kind keep their order.
		Collections.sort(tempList, new Comparator<ExtensionOperation>() {
			@Override
			public int compare(ExtensionOperation o1, ExtensionOperation o2) {
				return Boolean.compare(o2.getObject() instanceof IServiceContainerContainer,
						o1.getObject() instanceof IServiceContainerContainer);
			}
		});
		return tempList;
	}

	@Override
	protected Object basicInstallDelete(IExtension extension, IElement element) {
		// The container is looked up by its "id" attribute and removed from the registry; the
		// looked-up object is returned.
		if (XE_CONTAINER.equals(element.getName())) {
			String id = element.attributeValue("id", null);
			IServiceContainerContainer object = ServiceContainerRegistry.get().lookupServiceContainer(id);
			ServiceContainerRegistry.get().unregisterServiceContainer(object);
			return object;
		} else if (XE_SERVICE.equals(element.getName())) {
			String containerId = element.attributeValue("container", null);
			IServiceContainerContainer container = ServiceContainerRegistry.get().lookupServiceContainer(containerId);
			if (container == null) {
				String msg = "no container with id " + containerId;
				log(Log, Level.ERROR, extension, element, msg, null);
				return null;
			}
			// Services always live in the context registered under the empty id, the same id the
			// insert path creates, so a missing context means nothing to remove.
			IServiceContainerContext context = container.lookupServiceContainerContext("");
			if (context == null) {
				return null;
			}
			String id = element.attributeValue("id", null);
			IServiceContainerService service = context.lookupServiceContainerService(id);
			if (service == null) {
				String msg = "no service with id '" + id + "'";
				log(Log, Level.ERROR, extension, element, msg, null);
				return null;
			}
			// Only the service is removed; the context and container stay registered even if the
			// context becomes empty.
			context.unregisterServiceContainerService(service);
			return service;
		}
		return super.basicInstallDelete(extension, element);
	}

	@Override
	protected Object basicInstallInsert(IExtension extension, IElement element) {
		if (XE_CONTAINER.equals(element.getName())) {
			try {
				// The extension's provider is passed to object creation. Only
				// ObjectCreationException is caught here; other runtime errors from creation or
				// registration propagate to the caller.
				IServiceContainerContainer container = (IServiceContainerContainer) ElementTools.createObject(element,
						IServiceContainerContainer.class, extension.getProvider(), Args.create());
				ServiceContainerRegistry.get().registerServiceContainer(container);
				return container;
			} catch (ObjectCreationException e) {
				String msg = "error creating service container";
				log(Log, Level.ERROR, extension, element, msg, e);
			}
			return null;
		} else if (XE_SERVICE.equals(element.getName())) {
			try {
				String containerId = element.attributeValue("container", null);
				IServiceContainerContainer container = ServiceContainerRegistry.get()
						.lookupServiceContainer(containerId);
				if (container == null) {
					String msg = "no container with id " + containerId;
					log(Log, Level.ERROR, extension, element, msg, null);
					return null;
				}
				// The first service inserted into a container creates its empty-id context lazily.
				// The cast requires the container to produce ServiceContainerContext instances,
				// since only that class exposes setId.
				IServiceContainerContext context = container.lookupServiceContainerContext("");
				if (context == null) {
					context = container.createServiceContainerContext();
					((ServiceContainerContext) context).setId("");
					container.registerServiceContainerContext(context);
				}
				IServiceContainerService service = context.createServiceContainerService();
				// Configuration and context injection happen before registration, so the
				// registered service already carries the element's settings and the extension
				// provider.
				if (service instanceof IElementConfigurable) {
					((IElementConfigurable) service).configure(element);
				}
				if (service instanceof IContextSupport) {
					((IContextSupport) service).setContext(extension.getProvider());
				}
				context.registerServiceContainerService(service);
				return service;
			} catch (Exception e) {
				String msg = "error creating service container";
				log(Log, Level.ERROR, extension, element, msg, e);
			}
			return null;
		}
		return super.basicInstallInsert(extension, element);
	}

	@Override
	protected Object basicInstallUpdate(IExtension extension, IElement element) {
		// An update reconfigures the existing container in place; it is neither re-created nor
		// re-registered, so other references to it see the new settings.
		if (XE_CONTAINER.equals(element.getName())) {
			try {
				String id = element.attributeValue("id", null);
				IServiceContainerContainer container = ServiceContainerRegistry.get().lookupServiceContainer(id);
				if (container == null) {
					String msg = "no container with id " + id;
					log(Log, Level.ERROR, extension, element, msg, null);
					return null;
				}
				if (container instanceof IElementConfigurable) {
					((IElementConfigurable) container).configure(element);
				}
				return container;
			} catch (Exception e) {
				String msg = "error creating service container";
				log(Log, Level.ERROR, extension, element, msg, e);
			}
			return null;
		} else if (XE_SERVICE.equals(element.getName())) {
			try {
				String containerId = element.attributeValue("container", null);
				IServiceContainerContainer container = ServiceContainerRegistry.get()
						.lookupServiceContainer(containerId);
				if (container == null) {
					String msg = "no container with id " + containerId;
					log(Log, Level.ERROR, extension, element, msg, null);
					return null;
				}
				IServiceContainerContext context = container.lookupServiceContainerContext("");
				// Unlike insert, update never creates the context; a missing context returns null
				// without logging.
				if (context == null) {
					return null;
				}
				String id = element.attributeValue("id", null);
				IServiceContainerService service = context.lookupServiceContainerService(id);
				if (service == null) {
					String msg = "no service with id '" + id + "'";
					log(Log, Level.ERROR, extension, element, msg, null);
					return null;
				}
				// As with containers, the existing service is reconfigured in place and stays
				// registered.
				if (service instanceof IElementConfigurable) {
					((IElementConfigurable) service).configure(element);
				}
				return service;
			} catch (Exception e) {
				String msg = "error installing extension";
				log(Log, Level.ERROR, extension, element, msg, e);
			}
			return null;
		}
		return super.basicInstallUpdate(extension, element);
	}

	public boolean isDeferred() {
		return true;
	}

}
