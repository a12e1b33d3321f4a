/*
 * Runs container services as servlets inside a ULS servlet container, which is driven by a
 * listener that subclasses supply. initializeAfterCreation builds the servlet container and then
 * the listener, before base initialization runs. Publishing first registers one servlet context
 * per container context path. Each service is then wrapped in a protocol servlet and mapped under
 * its own path within that context. Lifecycle calls forward to the servlet container, and resume
 * rebuilds every context first. Pool size, retry count and URI prefix live on the listener and
 * fire change events when set.
 */
package de.obvara.service.uls.common;

import de.obvara.service.api.ServiceException;
import de.obvara.service.container.CommonServiceContainer;
import de.obvara.service.container.IServiceContainerContext;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.ServiceContainerException;
import de.obvara.service.servlet.common.IServiceContainerServiceServlet;
import de.obvara.service.servlet.sif.ServiceServlet;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.container.ULSServletConfig;
import de.obvara.uls.container.ULSServletContainer;
import de.obvara.uls.container.ULSServletContext;
import de.obvara.uls.container.ULSServletMap;
import de.obvara.uls.kernel.ULSListener;

import jakarta.servlet.Servlet;

import java.io.File;

/**
 * Base class for all ULS listener based service containers.
 */
public abstract class ULSServiceContainer extends CommonServiceContainer {

	/**
	 * Set during initializeAfterCreation and null before it, which is why the lifecycle and setter
	 * methods check it first.
	 */
	private ULSServletContainer servletContainer;

	/**
	 * Handed to the servlet container by whichever of setListener or setServletContainer runs
	 * second.
	 */
	private ULSListener listener;

	/**
	 * Null or empty selects ServiceServlet for each published service.
	 */
	private String protocolServletClassName;

	public ULSServiceContainer() {
		super();
	}

	@Override
	protected void basicResume() throws Exception {
		super.basicResume();
		if (getServletContainer() != null) {
			// recreate all context
			getServletContainer().clearServletContexts();
			publishServices();
			getServletContainer().start();
		}
	}

	@Override
	protected void basicStartBefore() throws Exception {
		super.basicStartBefore();
		// clear old context info (should be empty anyway)
		if (getServletContainer() != null) {
			getServletContainer().clearServletContexts();
		}
	}

	@Override
	protected void basicSuspend() throws Exception {
		if (getServletContainer() != null) {
			// The servlet container stops before the base suspend runs.
			getServletContainer().stop();
		}
		super.basicSuspend();
	}

	@Override
	public void configure(IElement node) throws ConfigurationException {
		super.configure(node);
		// The listener reads its own settings from the same element.
		getListener().configure(node);
		// Defaults to null when the attribute is absent, which later selects ServiceServlet.
		protocolServletClassName = node.attributeValue("protocolServlet", null);
	}

	protected abstract ULSListener createListener()
			throws ObjectCreationException;

	/**
	 * Copies the id and context and uses this container as the environment; the listener does not
	 * exist yet and is attached later through setListener.
	 */
	protected ULSServletContainer createServletContainer()
			throws ObjectCreationException {
		ULSServletContainer servletContainer = new ULSServletContainer();
		servletContainer.setId(getId());
		servletContainer.setEnvironment(this);
		servletContainer.setContext(getContext());
		return servletContainer;
	}

	public ULSListener getListener() {
		return listener;
	}

	public int getPoolSize() {
		return getListener().getPoolSize();
	}

	public String getProtocolServletClassName() {
		return protocolServletClassName;
	}

	public int getRetryCount() {
		return getListener().getRetryCount();
	}

	public ULSServletContainer getServletContainer() {
		return servletContainer;
	}

	public String getUriPrefix() {
		return getListener().getUriPrefix();
	}

	@Override
	public void initializeAfterCreation() {
		try {
			// The container must exist first: setServletContainer passes it a still null listener,
			// and setListener then installs the real one on it.
			setServletContainer(createServletContainer());
			setListener(createListener());
		} catch (ObjectCreationException e) {
			// Creation failures are rethrown as ServiceContainerException, because this method
			// declares no checked exceptions.
			throw new ServiceContainerException(e);
		}
		super.initializeAfterCreation();
	}

	@Override
	protected void publishServices(IServiceContainerContext context)
			throws ServiceException {
		// Document base defaults to this container's file environment; a context that is itself a
		// file environment supplies its own base directory.
		File docBase = getFileEnvironment().getBaseDir();
		if (context instanceof IFileEnvironment) {
			docBase = ((IFileEnvironment) context).getBaseDir();
		}
		String path = context.getPath();
		ULSServletContext servletContext = getServletContainer()
				.createServletContext(docBase, path);
		servletContext.setSessionExpiration(getSessionExpiration());
		servletContext.setDisplayName(context.getId());
		// Registered before super runs, so the per-service overload can find this context by path.
		getServletContainer().addServletContext(servletContext);
		super.publishServices(context);
	}

	@Override
	protected void publishServices(IServiceContainerContext context,
			IServiceContainerService containerService) throws ServiceException {

		// look up the servlet container context for this path
		ULSServletContext servletContext = getServletContainer()
				.getServletContext(context.getPath());

		// create a servlet config
		ULSServletConfig servletConfig = servletContext.createServletConfig();
		Object service;

		try {
			// With no protocol servlet class configured, a plain ServiceServlet is used.
			if (StringTools.isEmpty(getProtocolServletClassName())) {
				service = new ServiceServlet();
			} else {
				// The class is loaded through this container's class loader and checked against
				// IServiceContainerServiceServlet; the cast to Servlet below means it must also be
				// a servlet.
				service = ObjectTools.createObject(
						getProtocolServletClassName(),
						IServiceContainerServiceServlet.class, getClassLoader());
			}
		} catch (ObjectCreationException e) {
			throw new ServiceException(e);
		}
		// configure the servlet with the service container service
		((IServiceContainerServiceServlet) service)
				.setServiceContainerService(containerService);
		servletConfig.setServlet((Servlet) service);
		servletConfig.setServletName(containerService.getId());
		servletContext.addServletConfig(servletConfig);
		// finally create a servlet map for the context that maps to the right
		// config
		ULSServletMap servletMap = servletContext.createServletMap();
		String servicePath = containerService.getPath();
		String match = servicePath.equals("/") ? "/*" : servicePath + "/*";
		servletMap.setPattern(match);
		servletMap.setServletConfig(servletConfig);
		servletContext.addServletMap(servletMap);
		super.publishServices(context, containerService);
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		// The listener writes its settings into the same element that configure later reads back.
		getListener().serialize(element);
		element.setAttributeValue("protocolServlet",
				getProtocolServletClassName());
		super.serialize(element);
	}

	@Override
	public void setContext(Object context) throws ConfigurationException {
		super.setContext(context);
		if (getServletContainer() != null) {
			// The servlet container receives this container's class loader rather than the context
			// object passed in.
			getServletContainer().setContext(getClassLoader());
		}
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		if (getServletContainer() != null) {
			getServletContainer().setId(id);
		}
	}

	protected void setListener(ULSListener monitor) {
		this.listener = monitor;
		// Guarded because setServletContainer may not have run yet.
		if (servletContainer != null) {
			servletContainer.setListener(monitor);
		}
	}

	public void setPoolSize(int size) {
		// The old value is read before the listener changes, so triggerChanged reports both the
		// previous and the new value.
		Object oldValue = getPoolSize();
		getListener().setPoolSize(size);
		triggerChanged("poolSize", oldValue, size);
	}

	public void setProtocolServletClassName(String protocolServletClassName) {
		this.protocolServletClassName = protocolServletClassName;
	}

	public void setRetryCount(int retryCount) {
		Object oldValue = getRetryCount();
		getListener().setRetryCount(retryCount);
		triggerChanged("retryCount", oldValue, retryCount);
	}

	protected void setServletContainer(ULSServletContainer servletContainer) {
		this.servletContainer = servletContainer;
		if (servletContainer != null) {
			servletContainer.setListener(getListener());
			// Registers this container as a reporter of the servlet container.
			servletContainer.addReporter(this);
			servletContainer.setId(getId());

		}
	}

	public void setUriPrefix(String uriPrefix) {
		Object oldValue = getUriPrefix();
		getListener().setUriPrefix(uriPrefix);
		triggerChanged("uriPrefix", oldValue, uriPrefix);
	}

	@Override
	protected void startConnector() throws Exception {
		super.startConnector();
		if (getServletContainer() != null) {
			// Starts only after the base connector has started.
			getServletContainer().start();
		}
	}

	@Override
	protected void stopConnector() throws Exception {
		super.stopConnector();
		if (getServletContainer() != null) {
			// Stops after the base connector, the reverse order of basicSuspend.
			getServletContainer().stop();
		}
	}
}
