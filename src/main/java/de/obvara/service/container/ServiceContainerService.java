/*
 * Represents one configured service inside a service container context: it keeps a path and an
 * optional local bind-to-protocol-session flag, reads both from an element and writes them back,
 * and builds a wrapped service on demand. getDecoratedService wraps the raw implementor with the
 * decorators of the container, then of the context, then of this service, and finally with IPC,
 * session and finalizer wrappers. That chain is cached until basicStart clears it. init and
 * destroy run on the chain and fire created and destroyed events, while the inner ServiceConfig
 * gives the service its id, parameters, container and context by delegating to this object.
 */
package de.obvara.service.container;

import de.obvara.service.api.IDecorator;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.IServiceContext;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.event.CreatedEvent;
import de.obvara.tools.event.DestroyedEvent;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.url.URLTools;

import org.slf4j.LoggerFactory;

public class ServiceContainerService extends ServiceContainerBehavior
		implements IServiceContainerService, IServiceDefinition {
	private static final String ATTR_BINDTOPROTOCOLSESSION = "bindToProtocolSession";
	private static final String ATTR_PATH = "path";

	/**
	 * Holds no state of its own; every getter delegates to the enclosing service or its container
	 * and context, so values reflect their state at the moment of the call.
	 */
	class ServiceConfig implements IServiceConfig, IStringEvaluatorSupport {

		public String getContainerId() {
			return getServiceContainerContainer().getId();
		}

		public String getId() {
			return ServiceContainerService.this.getId();
		}

		public String getInitParameter(String key) {
			return ServiceContainerService.this.getInitParameter(key);
		}

		public String[] getInitParameterNames() {
			return ServiceContainerService.this.getInitParameterNames();
		}

		/**
		 * Convenience method to get a loaded and configured instance of the
		 * receiver's service container.
		 * 
		 * @see ServiceContainerContainer#getServiceContainer()
		 */
		public IServiceContainer getServiceContainer() {
			return getServiceContainerContainer().getServiceContainer();
		}

		public IServiceContext getServiceContext() {
			return getServiceContainerContext().getServiceContext();
		}

		public IStringEvaluator getStringEvaluator() {
			return ServiceContainerService.this.getStringEvaluator();
		}

	}

	/**
	 * Null means the context's setting applies; isBindToProtocolSession resolves the effective
	 * value.
	 */
	private Boolean localBindToProtocolSession = null;

	private IServiceConfig config = new ServiceConfig();

	/**
	 * Lazily built by getDecoratedService; setting it back to null forces the next call to rebuild
	 * the whole chain.
	 */
	private IService decoratedService;

	/**
	 * Set only after a successful init and cleared by destroy, so destroy acts at most once per
	 * init.
	 */
	private boolean initialized = false;

	/**
	 * Default kept when configure finds no path attribute, since configure passes the current
	 * value as the fallback.
	 */
	private String path = "/";

	protected ServiceContainerService(ServiceContainerContext serviceContext) {
		super(serviceContext);
	}

	@Override
	protected void basicStart() throws Exception {
		super.basicStart();
		startDecorators();
		// Dropping the cache after the decorators start makes the next getDecoratedService rebuild
		// the chain with the current decorators and bind flag.
		decoratedService = null;
	}

	@Override
	protected void basicStop() throws Exception {
		// Decorators are stopped before the superclass stops, the reverse of the order used in
		// basicStart.
		stopDecorators();
		super.basicStop();
	}

	/**
	 * @see IElementConfigurable#configure(de.obvara.tools.infoset.IElement)
	 */
	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// Current values serve as defaults, so absent attributes leave the path and the local flag
		// unchanged.
		setPath(element.attributeValue(ATTR_PATH, getPath()));
		setLocalBindToProtocolSession(ElementTools.getBooleanObject(element,
				ATTR_BINDTOPROTOCOLSESSION, getLocalBindToProtocolSession()));
	}

	@Override
	protected MapResolver createExpressionEvaluator() {
		// Binds only the name "config", which resolves to a new ServiceContainerServiceResolver
		// for this service.
		MapResolver resolver = MapResolver.createStrict();
		resolver.put("config", getStringEvaluator());
		return resolver;
	}

	/**
	 * @see ServiceContainerBehavior#createServiceContainerDecorator()
	 */
	@Override
	public IServiceContainerDecorator<?> createServiceContainerDecorator() {
		ServiceContainerDecorator decorator = new ServiceContainerDecorator(
				this);
		decorator.setId(createServiceContainerDecoratorId());
		return decorator;
	}

	/**
	 * @see IServiceContainerService#createServiceRequest(String, IArgs,
	 *      IServiceContainerSession)
	 */
	public IServiceContainerServiceRequest createServiceRequest(String method,
			IArgs args, IServiceContainerSession session) {
		StandardServiceRequest result = new StandardServiceRequest(this, method,
				args);
		result.setServiceContainerSession(session);
		// The logger is named after the container id, so all services of one container log under
		// the same name.
		result.setAttribute("logger",
				LoggerFactory.getLogger(getServiceContainerContainer().getId()));
		return result;
	}

	/**
	 * @see IServiceContainerService#createServiceResponse()
	 */
	public IServiceContainerServiceResponse createServiceResponse() {
		return new StandardServiceResponse();
	}

	public void destroy() throws ServiceException {
		// Without a prior init, or on a second call, this returns without touching the service or
		// firing an event.
		if (!initialized) {
			return;
		}
		// Cleared before the call so a throwing destroy still leaves the service marked as
		// destroyed, and the finally block fires the DestroyedEvent in either case.
		initialized = false;
		try {
			getDecoratedService().destroy();
		} finally {
			triggerEvent(new DestroyedEvent(this));
		}
	}

	/**
	 * @return The configuration handed to the service on initialization.
	 */
	public IServiceConfig getConfig() {
		return config;
	}

	public IService getDecoratedService() {
		// Entries whose getDecorator is null are skipped. If each decorate wraps its argument,
		// container decorator A, context decorator B and service decorator C give
		// Finalizer(Session(IPC(C(B(A(service)))))); the three fixed wrappers are always
		// outermost.
		if (decoratedService == null) {
			IService tempService = getService();
			for (IServiceContainerDecorator<?> decorator : getServiceContainerContext()
					.getServiceContainerContainer()
					.getServiceContainerDecorators()) {
				IDecorator decoratorImpl = decorator.getDecorator();
				if (decoratorImpl != null) {
					tempService = decoratorImpl.decorate(tempService);
				}
			}
			for (IServiceContainerDecorator<?> decorator : getServiceContainerContext()
					.getServiceContainerDecorators()) {
				IDecorator decoratorImpl = decorator.getDecorator();
				if (decoratorImpl != null) {
					tempService = decoratorImpl.decorate(tempService);
				}
			}
			for (IServiceContainerDecorator<?> decorator : getServiceContainerDecorators()) {
				IDecorator decoratorImpl = decorator.getDecorator();
				if (decoratorImpl != null) {
					tempService = decoratorImpl.decorate(tempService);
				}
			}

			tempService = new ServiceContainerDecoratorIPC(this, tempService);
			// The bind flag is read once here, so a later change only takes effect after the cache
			// is cleared.
			tempService = new ServiceContainerDecoratorSession(this,
					tempService);
			((ServiceContainerDecoratorSession) tempService)
					.setBindToProtocolSession(isBindToProtocolSession());
			decoratedService = new ServiceContainerDecoratorFinalizer(this,
					tempService);
		}
		return decoratedService;
	}

	public String getIconName() {
		return "icons/servicecontainer/service";
	}

	@Override
	protected Class<IService> getImplementorType() {
		return IService.class;
	}

	/**
	 * The flag that indicates, whether new instances of this
	 * {@link ServiceContainerService} should be bound to the current
	 * protocol session (if available) or returned as new instances. If
	 * <code>null</code>, the setting of the context is used.
	 * 
	 * @return The flag that indicates, whether new instances of this
	 *         {@link ServiceContainerService} should be bound to the current
	 *         protocol session
	 */
	public Boolean getLocalBindToProtocolSession() {
		return localBindToProtocolSession;
	}

	/**
	 * the path (last segment of an uri) for this service.
	 * 
	 * @see ServiceContainerService#getPath
	 * @return The path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * the complete path incl. all parent path
	 * 
	 * @see ServiceContainerService#getQualifiedPath
	 * @return The path.
	 */
	public String getQualifiedPath() {
		String contextPath = getServiceContainerContext().getPath();
		// For context "/ctx" and path "/svc" this yields "/ctx/svc"; a root context "/" yields
		// "/svc" rather than "//svc".
		if ("/".equals(contextPath)) {
			return getPath();
		} else {
			return contextPath + getPath();
		}
	}

	/**
	 * The real, uninitialized and unwrapped {@link IService} implementor.
	 * <p>
	 * This is normaly only an internal resource.
	 * 
	 * @return The service to be used.
	 */
	public IService getService() {
		return (IService) getImplementor();
	}

	public IStringEvaluator getStringEvaluator() {
		// Each call creates a new resolver bound to this service.
		return new ServiceContainerServiceResolver(this);
	}

	/**
	 * @see IService#init(IServiceConfig)
	 */
	public void init() throws ServiceException {
		// initialized is set only if init returns normally, so a failing init fires no
		// CreatedEvent and leaves destroy a no-op.
		getDecoratedService().init(getConfig());
		initialized = true;
		triggerEvent(new CreatedEvent(this));
	}

	protected boolean isBindToProtocolSession() {
		// The local flag overrides the context: local false with context true gives false; only a
		// null local flag falls through.
		if (getLocalBindToProtocolSession() != null) {
			return getLocalBindToProtocolSession();
		}
		return basicGetServiceContainerContext().isBindToProtocolSession();
	}

	/**
	 * @see IUidSupport#isReadOnlyId()
	 */
	@Override
	public boolean isReadOnlyId() {
		// The id can be changed only while the service is not persistent.
		return isPersistent();
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setName("service");
		element.setAttributeValue(ATTR_PATH, getPath());
		// Writes the local flag, not the effective one, so inheriting from the context survives a
		// serialize and configure roundtrip.
		ElementTools.putBoolean(element, ATTR_BINDTOPROTOCOLSESSION,
				getLocalBindToProtocolSession());
	}

	public void setLocalBindToProtocolSession(Boolean bindToProtocolSession) {
		this.localBindToProtocolSession = bindToProtocolSession;
	}

	/**
	 * Set the path.
	 * 
	 * @param newPath
	 */
	public void setPath(String newPath) {
		Object oldValue = this.path;
		// Strips a trailing separator and then ensures a leading one, which getQualifiedPath
		// relies on when it concatenates the context path.
		newPath = URLTools.withoutTrailingSeparator(newPath);
		newPath = URLTools.withLeadingSeparator(newPath);
		this.path = newPath;
		// Listeners receive the old value and the normalized new value.
		triggerChanged(ATTR_PATH, oldValue, path);
	}

	public void setService(IService service) {
		setImplementor(service);
	}

}
