/*
 * A service context is a path-mounted group of services inside a container, with its own
 * attributes, session registry, default session expiry and list of registered services. The inner
 * ServiceContext exposes it to services through the public API by delegating every call back to
 * this object. Start brings up the session registry, then decorators, then each service in
 * registration order, and stop runs the same steps in reverse. Attribute writes and service list
 * changes are reported through triggerChanged. Sessions created here are registered in this
 * context's own registry.
 */
package de.obvara.service.container;

import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.IServiceContext;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.component.ExpireTimeout;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.url.URLTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ServiceContainerContext extends ServiceContainerPart implements
		IServiceContainerContext {

	/**
	 * Thin view handed out by getServiceContext. It stores nothing itself, so attributes set
	 * through it land in the outer context's map.
	 */
	class ServiceContext implements IServiceContext, IStringEvaluatorSupport {

		@Override
		final public Object getAttribute(Object key) {
			return ServiceContainerContext.this.getAttribute(key);
		}

		public String getContainerId() {
			return getServiceContainer().getId();
		}

		@Override
		public String getId() {
			return ServiceContainerContext.this.getId();
		}

		@Override
		public String getInitParameter(String name) {
			return ServiceContainerContext.this.getInitParameter(name);
		}

		@Override
		public String[] getInitParameterNames() {
			return ServiceContainerContext.this.getInitParameterNames();
		}

		@Override
		public String getPath() {
			return ServiceContainerContext.this.getPath();
		}

		@Override
		public IServiceContainer getServiceContainer() {
			return getServiceContainerContainer().getServiceContainer();
		}

		@Override
		public IStringEvaluator getStringEvaluator() {
			return ServiceContainerContext.this.getStringEvaluator();
		}

		@Override
		final public Object removeAttribute(Object key) {
			return ServiceContainerContext.this.removeAttribute(key);
		}

		@Override
		final public Object setAttribute(Object key, Object value) {
			return ServiceContainerContext.this.setAttribute(key, value);
		}

	}

	private final static IMessageBundle Msg = de.obvara.service.container.PACKAGE.Messages;

	private final AttributeMap attributes = new AttributeMap();

	/**
	 * Defaults to root; any configured value passes through setPath's URLTools helpers before it
	 * is stored.
	 */
	private String path = "/";

	private final ServiceSessionRegistry sessionRegistry;

	private final IServiceContext serviceContext;

	private List<IServiceContainerService> services;

	private ExpirationPredicate sessionExpiration;

	/**
	 * Null means no local choice, so isBindToProtocolSession falls back to the container's
	 * setting.
	 */
	private Boolean localBindToProtocolSession;

	protected ServiceContainerContext(CommonServiceContainer container) {
		super(container);
		sessionRegistry = new ServiceSessionRegistry();
		services = new ArrayList<IServiceContainerService>();
		// Default expiry for sessions whose creation args name none; each such session receives
		// its own copy.
		sessionExpiration = new ExpireTimeout(300000L);
		localBindToProtocolSession = null;
		serviceContext = new ServiceContext();
	}

	@Override
	protected void basicStart() throws Exception {
		super.basicStart();
		// Order is registry, then decorators, then services, so the registry and decorators are
		// already running when each service starts.
		getServiceContainerSessionRegistry().start();
		startDecorators();
		for (Iterator iterator = services.iterator(); iterator.hasNext();) {
			IServiceContainerService service = (IServiceContainerService) iterator.next();
			service.start();
		}
	}

	@Override
	protected void basicStop() throws Exception {
		// Reverse of basicStart: services stop first, then decorators, and the session registry
		// last.
		for (Iterator iterator = services.iterator(); iterator.hasNext();) {
			IServiceContainerService service = (IServiceContainerService) iterator.next();
			service.stop();
		}
		stopDecorators();
		getServiceContainerSessionRegistry().stop();
		super.basicStop();
	}

	/**
	 * Throws for a null service, for a duplicate id, or when either path is a plain string prefix
	 * of the other. Example: with "/api" registered, both "/api/v2" and "/a" collide, and so does
	 * an identical path. It only checks: registerServiceContainerService does not call it.
	 */
	public void checkRegisterServiceContainerService(
			IServiceContainerService service) {
		if (service == null) {
			throw new ServiceContainerException(Msg
					.getString("ServiceContainerContext.ErrServiceNotNull"));
		}
		for (IServiceContainerService tempService : services) {
			if (tempService.getId().equals(service.getId())) {
				throw new ServiceContainerException(
						Msg.getString(
								"ServiceContainerContext.ErrServiceCollisionId",
								new Object[] { service.getId() }));
			}
			if (tempService.getPath().startsWith(service.getPath())
					|| service.getPath().startsWith(tempService.getPath())) {
				throw new ServiceContainerException(
						Msg.getString(
								"ServiceContainerContext.ErrServiceCollisionPath",
								new Object[] { service.getPath() }));
			}
		}
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// Keeps the current path when the element has no path attribute.
		setPath(element.attributeValue("path", getPath()));
	}

	@Override
	protected MapResolver createExpressionEvaluator() {
		// Expressions resolve under the single key "context", backed by a new
		// ServiceContainerContextResolver.
		MapResolver resolver = MapResolver.createStrict();
		resolver.put("context", getStringEvaluator());
		return resolver;
	}

	@Override
	public IServiceContainerDecorator createServiceContainerDecorator() {
		ServiceContainerDecorator decorator = new ServiceContainerDecorator(
				this);
		decorator.setId(createServiceContainerDecoratorId());
		return decorator;
	}

	@Override
	public IServiceContainerService createServiceContainerService() {
		ServiceContainerService service = new ServiceContainerService(this);
		service.setId(createServiceContainerServiceId());
		return service;
	}

	/**
	 * Tries the plain label first, then label + " 2", " 3" and so on. For example, with the label
	 * and "label 2" both taken, it returns "label 3".
	 */
	protected String createServiceContainerServiceId() {
		String id = Msg
				.getString("ServiceContainerContext.newService.label");
		int index = 2;
		while (isServiceContainerServiceIdUsed(id)) {
			id = Msg.getString("ServiceContainerContext.newService.label");
			id = id + " " + (index++);
		}
		return id;
	}

	@Override
	public IServiceContainerSession createServiceContainerSession(String id,
			IArgs args) throws ObjectCreationException {
		// A null id gets a random UUID string.
		if (id == null) {
			id = createSessionId();
		}
		ServiceSession session = new ServiceSession(
				getServiceContainerSessionRegistry(), id);
		// Expiry taken from the args wins. Otherwise the session gets a copy of the context
		// default rather than the shared instance.
		ExpirationPredicate expire = ExpirationPredicate.create(args, null);
		if (expire != null) {
			session.setExpiration(expire);
		} else {
			session.setExpiration(getSessionExpiration().copy());
		}
		// Registered before returning, so the session is in the registry as soon as the caller
		// holds it.
		getServiceContainerSessionRegistry().registerSession(session);
		return session;
	}

	protected String createSessionId() {
		return UUID.randomUUID().toString();
	}

	@Override
	public final Object getAttribute(Object key) {
		return attributes.getAttribute(key);
	}

	public Boolean getLocalBindToProtocolSession() {
		return localBindToProtocolSession;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public IServiceContainerService[] getServiceContainerServices() {
		return services
				.toArray(new IServiceContainerService[services.size()]);
	}

	@Override
	public ServiceSessionRegistry getServiceContainerSessionRegistry() {
		return sessionRegistry;
	}

	@Override
	public IServiceContext getServiceContext() {
		return serviceContext;
	}

	@Override
	public ExpirationPredicate getSessionExpiration() {
		return sessionExpiration;
	}

	/**
	 * Builds a new resolver bound to this context on every call.
	 */
	@Override
	public IStringEvaluator getStringEvaluator() {
		return new ServiceContainerContextResolver(this);
	}

	protected boolean isBindToProtocolSession() {
		// The local setting, when not null, overrides the container-wide one.
		if (getLocalBindToProtocolSession() != null) {
			return getLocalBindToProtocolSession().booleanValue();
		} else {
			return basicGetServiceContainerContainer()
					.isBindToProtocolSession();
		}
	}

	protected boolean isServiceContainerServiceIdUsed(String id) {
		for (IServiceContainerService service : services) {
			if (service.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IServiceContainerService lookupServiceContainerService(String id) {
		for (IServiceContainerService service : services) {
			if (service.getId().equals(id)) {
				return service;
			}
		}
		return null;
	}

	@Override
	public void registerServiceContainerService(IServiceContainerService service) {
		if (services.contains(service)) {
			return;
		}
		services.add(service);
		triggerChanged("services", null, null);
	}

	@Override
	public final Object removeAttribute(Object key) {
		// Passes the old value and null to triggerChanged even when the key was absent.
		Object tempValue = attributes.removeAttribute(key);
		triggerChanged(key, tempValue, null);
		return tempValue;
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setName("context");
		element.setAttributeValue("container", getServiceContainerContainer()
				.getId());
		element.setAttributeValue("path", getPath());
	}

	@Override
	public final Object setAttribute(Object key, Object value) {
		// Reports both the previous and the new value, so listeners see what was replaced.
		Object tempValue = attributes.setAttribute(key, value);
		triggerChanged(key, tempValue, value);
		return tempValue;
	}

	public void setLocalBindToProtocolSession(Boolean localBindToProtocolSession) {
		this.localBindToProtocolSession = localBindToProtocolSession;
	}

	public void setPath(String pPath) {
		// This is the only writer of path, and configure uses it too.
		pPath = URLTools.withoutTrailingSeparator(pPath);
		pPath = URLTools.withLeadingSeparator(pPath);
		path = pPath;
	}

	@Override
	public void setSessionExpiration(ExpirationPredicate sessionExpiration) {
		this.sessionExpiration = sessionExpiration;
	}

	@Override
	public void unregisterServiceContainerService(IServiceContainerService service) {
		services.remove(service);
		triggerChanged("services", null, null);
	}

}
