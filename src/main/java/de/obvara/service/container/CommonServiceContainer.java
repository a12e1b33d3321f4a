/*
 * Base service container that keeps a list of registered service contexts, each holding services,
 * and drives them through a fixed start and stop sequence. basicStart starts decorators and
 * contexts, initializes every service, binds each service through a binding factory and starts the
 * connector. When zeroconf is enabled, it then registers each service over multicast DNS through a
 * JmDNS instance held by a ReferenceCounted holder. basicStop runs the same steps in reverse.
 * Attributes, reporting and the public IServiceContainer view delegate to internal members, and
 * attribute and context registration changes are announced through triggerChanged.
 */
package de.obvara.service.container;

import de.obvara.service.api.IConfig;
import de.obvara.service.api.IServiceContainer;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.adapter.AdapterTools;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.component.ExpireTimeout;
import de.obvara.tools.component.ReferenceCounted;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IStringEvaluatorSupport;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.function.OnError;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementArgsAdapter;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.message.IMessage;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.presentation.IPresentationSupport;
import de.obvara.tools.presentation.PresentationAdapter;
import de.obvara.tools.progress.IProgressMonitor;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reporter.IReporter;
import de.obvara.tools.reporter.IReporterSupport;
import de.obvara.tools.reporter.ReplayReporter;
import de.obvara.tools.string.StringTools;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A common base class for service containers. A service container is a
 * container for one or more service context instances, each scoped by a path
 * component. Each service context instance represents multiple service
 * instances and optional interceptors. Service instances are accessed by
 * qualified name components.
 * <p>
 * The service container implements the start/stop/resume/suspend handling.
 * <p>
 * The expression evaluation context is constructed.
 * 
 */
public abstract class CommonServiceContainer extends ServiceContainerObject
		implements IServiceContainerContainer, IReporterSupport, IReporter, CPropertyNames {

	/**
	 * The preferred property name to provide a list of name/value pairs that
	 * are forwarded to the zeroConf properties list.
	 */
	public static final String PARAM_ZEROCONF_PROPERTIES = "zeroconf.properties"; //$NON-NLS-1$

	/**
	 * The preferred zeroconf service description text.
	 */
	public static final String PARAM_ZEROCONF_DESCRIPTION = "zeroconf.description"; //$NON-NLS-1$

	/**
	 * The preferred zeroconf service name text.
	 */
	public static final String PARAM_ZEROCONF_NAME = "zeroconf.name"; //$NON-NLS-1$

	/**
	 * The preferred service type name applied in zeroconf registration.
	 */
	public static final String PARAM_ZEROCONF_TYPE = "zeroconf.type"; //$NON-NLS-1$

	/**
	 * Public view returned by getServiceContainer; each method forwards to the enclosing
	 * container, so callers share its attributes, id, init parameters and evaluator.
	 */
	class ServiceContainer implements IServiceContainer, IStringEvaluatorSupport {

		@Override
		public Object getAttribute(Object key) {
			return CommonServiceContainer.this.getAttribute(key);
		}

		@Override
		public String getId() {
			return CommonServiceContainer.this.getId();
		}

		@Override
		public String getInitParameter(String name) {
			return CommonServiceContainer.this.getInitParameter(name);
		}

		@Override
		public String[] getInitParameterNames() {
			return CommonServiceContainer.this.getInitParameterNames();
		}

		/**
		 * Yields a new resolver on each call, because the outer getStringEvaluator constructs one
		 * every time.
		 */
		@Override
		public IStringEvaluator getStringEvaluator() {
			return CommonServiceContainer.this.getStringEvaluator();
		}

		@Override
		public Object removeAttribute(Object key) {
			return CommonServiceContainer.this.removeAttribute(key);
		}

		@Override
		public Object setAttribute(Object key, Object value) {
			return CommonServiceContainer.this.setAttribute(key, value);
		}

	}

	private static final IMessageBundle Msg = PACKAGE.Messages;

	private static final Logger Log = LoggerFactory
			.getLogger(CommonServiceContainer.class);

	/**
	 * Set by startZeroconf and cleared by stopZeroconf; while it is null, startZeroconf acquires a
	 * new holder and unpublishZeroconf does nothing.
	 */
	private ReferenceCounted<JmDNS> jmdnsHolder;

	private boolean autoStart = false;

	private final AttributeMap attributes = new AttributeMap();

	/**
	 * Every report method of this class forwards here, and addReporter and removeReporter manage
	 * its listeners.
	 */
	private final ReplayReporter reporter = new ReplayReporter(this);

	/**
	 * Kept in registration order; the lifecycle loops iterate an array copy from
	 * getServiceContainerContexts rather than this list.
	 */
	private final List<IServiceContainerContext> serviceContexts = new ArrayList<IServiceContainerContext>();

	private boolean zeroconf = false;

	/**
	 * Default zeroconf type, combined in publishZeroconf with protocol and domain to give
	 * _http._tcp.local. unless a service sets zeroconf.type.
	 */
	private String zeroconfType = "_http"; //$NON-NLS-1$

	/**
	 * Resolved by startZeroconf into the JmDNS bind address; an empty value falls back to the
	 * local host address.
	 */
	private String zeroconfTarget = "localhost";

	private final IServiceContainer serviceContainer = new ServiceContainer();

	/**
	 * Template timeout of 5 * 60 * 1000 = 300000; contexts receive copies of it, never this
	 * instance itself.
	 */
	private ExpirationPredicate sessionExpiration = new ExpireTimeout(5 * 60 * 1000l);

	/**
	 * Created lazily by getDefaultBindingFactory and then reused.
	 */
	private IServiceBindingFactory defaultBindingFactory;

	protected CommonServiceContainer() {
		super();
		// Assigns a generated id at construction, so the container has an id before configure or
		// registration.
		setId(ServiceContainerTools.createServiceContainerId(null));
	}

	@Override
	public void addReporter(IReporter newReporter) {
		reporter.addReporter(newReporter);
	}

	/**
	 * Calls the superclass first, then reports through the same message key used for a failed
	 * start.
	 */
	@Override
	protected void basicResumeFailed(Throwable e) {
		super.basicResumeFailed(e);
		reportError(Msg.getString("CommonServiceContainer.report.title", //$NON-NLS-1$
				getLabel()), Msg
				.getString(
						"CommonServiceContainer.reportErrorStartingServiceContainer.message", //$NON-NLS-1$
						getLabel(), e.getLocalizedMessage()), e, 0);
	}

	@Override
	protected void basicResumeOk() {
		super.basicResumeOk();
		reportStatus(Msg.getString(
				"CommonServiceContainer.reportResumed.message", getLabel()), 0); //$NON-NLS-1$
	}

	/**
	 * Services are initialized before publishServices binds them, and zeroconf runs last so
	 * registrations use the port returned by getCurrentPort after startConnector. The method is
	 * final, so subclasses change the individual steps, not their order.
	 */
	@Override
	protected final void basicStart() throws Exception {
		super.basicStart();
		startDecorators();
		startContexts();
		initServices();
		publishServices();
		startConnector();
		if (isZeroconf()) {
			startZeroconf();
			publishZeroconf();
		}
	}

	/**
	 * Reports and logs before calling the superclass, the reverse of the order in
	 * basicResumeFailed.
	 */
	@Override
	protected void basicStartFailed(Throwable e) {
		reportError(Msg.getString("CommonServiceContainer.report.title", //$NON-NLS-1$
				getLabel()), Msg
				.getString(
						"CommonServiceContainer.reportErrorStartingServiceContainer.message", //$NON-NLS-1$
						getLabel(), e.getLocalizedMessage()), e, 0);
		Log.error(e.getMessage(), e);
		super.basicStartFailed(e);
	}

	@Override
	protected void basicStartOk() {
		super.basicStartOk();
		reportStatus(Msg.getString(
				"CommonServiceContainer.reportStarted.message", getLabel()), 0); //$NON-NLS-1$		
	}

	/**
	 * Reverses basicStart. A failure in destroyServices is only logged, so contexts and decorators
	 * are still stopped; exceptions from the other steps propagate and skip the steps after them.
	 */
	@Override
	protected final void basicStop() throws Exception {
		if (isZeroconf()) {
			unpublishZeroconf();
			stopZeroconf();
		}
		stopConnector();
		unpublishServices();
		try {
			destroyServices();
		} catch (Exception e) {
			Log.warn("destroy failed", e);
		}
		stopContexts();
		stopDecorators();
		super.basicStop();
	}

	@Override
	protected void basicStopOk() {
		super.basicStopOk();
		reportStatus(Msg.getString(
				"CommonServiceContainer.reportStopped.message", getLabel()), 0); //$NON-NLS-1$
	}

	@Override
	protected void basicSuspendOk() {
		super.basicSuspendOk();
		reportStatus(Msg.getString(
				"CommonServiceContainer.reportSuspended.message", getLabel()), 0); //$NON-NLS-1$
	}

	/**
	 * Called once per service by the default binding during publishServices; empty here, so
	 * subclasses with a transport attach services by overriding it.
	 */
	protected void bind(IServiceContainerService service,
			IServiceContainerContext context) throws ServiceException {
	}

	/**
	 * Each setter receives the current value as the default, so attributes missing from the
	 * element leave the existing settings unchanged.
	 */
	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		setAutoStart(ElementTools.getBoolean(element, NAME_AUTOSTART,
				isAutoStart()));
		setZeroconf(ElementTools.getBoolean(element, NAME_ZEROCONF, isZeroconf()));
		setZeroconfType(ElementTools.getString(element, NAME_ZEROCONFTYPE,
				getZeroconfType()));
		setZeroconfTarget(ElementTools.getString(element, NAME_ZEROCONFTARGET,
				getZeroconfTarget()));
		try {
			// The setter also hands a copy to every context already registered; an
			// ObjectCreationException becomes a ConfigurationException.
			setSessionExpiration(
					ExpirationPredicate.create(new ElementArgsAdapter(element), NAME_SESSIONEXPIRE, getSessionExpiration()));
		} catch (ObjectCreationException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * The container argument is not used; every binding it creates forwards to this container's
	 * bind method.
	 */
	protected IServiceBindingFactory createDefaultBindingFactory() {
		return new IServiceBindingFactory() {

			@Override
			public IServiceBinding createBinding(
					IServiceContainerContainer container) {
				return new IServiceBinding() {

					@Override
					public void bind(IServiceContainerService service,
							IServiceContainerContext context)
							throws ServiceException {
						CommonServiceContainer.this.bind(service, context);
					}

				};
			}

		};
	}

	@Override
	protected MapResolver createExpressionEvaluator() {
		MapResolver resolver = MapResolver.createStrict();
		// Expressions reach the container's values through the single name container.
		resolver.put("container", getStringEvaluator()); //$NON-NLS-1$
		return resolver;
	}

	/**
	 * The new context receives copy() of the expiry template rather than the shared predicate, and
	 * it is not registered here.
	 */
	@Override
	public IServiceContainerContext createServiceContainerContext() {
		ServiceContainerContext context = new ServiceContainerContext(this);
		context.setSessionExpiration(getSessionExpiration().copy());
		return context;
	}

	@Override
	public IServiceContainerDecorator<?> createServiceContainerDecorator() {
		ServiceContainerDecorator decorator = new ServiceContainerDecorator(
				this);
		decorator.setId(createServiceContainerDecoratorId());
		return decorator;
	}

	/**
	 * Visits every context even after a failure; only the last ServiceException caught is
	 * rethrown, and earlier ones are dropped.
	 */
	protected void destroyServices() throws ServiceException {
		ServiceException ex = null;
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			try {
				destroyServices(context);
			} catch (ServiceException e) {
				ex = e;
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Same policy per service: all services are destroyed, and the last failure is rethrown after
	 * the loop.
	 */
	protected void destroyServices(IServiceContainerContext context)
			throws ServiceException {
		ServiceException ex = null;
		for (IServiceContainerService service : context
				.getServiceContainerServices()) {
			try {
				destroyServices(context, service);
			} catch (ServiceException e) {
				ex = e;
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	protected void destroyServices(IServiceContainerContext context,
			IServiceContainerService service) throws ServiceException {
		service.destroy();
	}

	@Override
	public Object execute(String uri, IArgs args, Map<String, Object> context)
			throws ServiceException {
		// Always throws; a subclass that supports direct execution must override this.
		throw new ServiceException("not supported");
	}

	@Override
	public final Object getAttribute(Object key) {
		// Reads do not notify, unlike setAttribute and removeAttribute.
		return attributes.getAttribute(key);
	}

	/**
	 * The actual port number used be the transport binding. For port=0
	 * bindings, this can be different from the configured port.
	 * 
	 * @return The port number, configured or dynamic.
	 */
	protected int getCurrentPort() {
		// Without a transport the port is 0, so zeroconf records carry port 0 unless a subclass
		// overrides this.
		return 0;
	}

	protected IServiceBindingFactory getDefaultBindingFactory() {
		if (defaultBindingFactory == null) {
			defaultBindingFactory = createDefaultBindingFactory();
		}
		return defaultBindingFactory;
	}

	protected String getHost() {
		return "127.0.0.1";
	}

	/**
	 * Suspension only matters while started; a stopped container shows the stop icon whether or
	 * not it is suspended.
	 */
	@Override
	public String getIconName() {
		if (isStarted()) {
			if (isSuspended()) {
				return "icons/servicecontainer/pause"; //$NON-NLS-1$
			}
			return "icons/servicecontainer/run"; //$NON-NLS-1$
		}
		return "icons/servicecontainer/stop"; //$NON-NLS-1$
	}

	@Override
	public IServiceContainer getServiceContainer() {
		return serviceContainer;
	}

	public IServiceContainerContainer getServiceContainerContainer() {
		return this;
	}

	@Override
	public IServiceContainerContext[] getServiceContainerContexts() {
		// Returns a new array on each call, so callers may iterate while contexts are registered
		// or removed.
		return serviceContexts
				.toArray(new IServiceContainerContext[serviceContexts.size()]);
	}

	public ExpirationPredicate getSessionExpiration() {
		return sessionExpiration;
	}

	@Override
	public IStringEvaluator getStringEvaluator() {
		return new ServiceContainerContainerResolver(this);
	}

	@Override
	public String getTip() {
		return getLabel();
	}

	/**
	 * Domain and protocol are fixed parts of the DNS-SD type assembled in publishZeroconf;
	 * subclasses may override them.
	 */
	protected String getZeroconfDomain() {
		return "local"; //$NON-NLS-1$
	}

	protected String getZeroconfProtocol() {
		return "_tcp"; //$NON-NLS-1$
	}

	public String getZeroconfTarget() {
		return zeroconfTarget;
	}

	public String getZeroconfType() {
		return zeroconfType;
	}

	/**
	 * The first ServiceException stops the loop and propagates out of basicStart, leaving later
	 * services uninitialized, unlike destroyServices.
	 */
	protected void initServices() throws ServiceException {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			initServices(context);
		}
	}

	protected void initServices(IServiceContainerContext context)
			throws ServiceException {
		for (IServiceContainerService service : context
				.getServiceContainerServices()) {
			initServices(context, service);
		}
	}

	protected void initServices(IServiceContainerContext context,
			IServiceContainerService service) throws ServiceException {
		service.init();
	}

	@Override
	public boolean isAutoStart() {
		return autoStart;
	}

	protected boolean isBindToProtocolSession() {
		return isBindToProtocolSessionDefault();
	}

	protected abstract boolean isBindToProtocolSessionDefault();

	public boolean isZeroconf() {
		return zeroconf;
	}

	@Override
	public IServiceContainerContext lookupServiceContainerContext(String id) {
		// Linear scan in registration order; the first context whose id equals the argument is
		// returned, and null when none matches.
		for (IServiceContainerContext context : serviceContexts) {
			if (context.getId().equals(id)) {
				return context;
			}
		}
		return null;
	}

	protected void publishServices() throws Exception {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			publishServices(context);
		}
	}

	protected void publishServices(IServiceContainerContext context)
			throws ServiceException {
		for (IServiceContainerService service : context
				.getServiceContainerServices()) {
			publishServices(context, service);
		}
	}

	/**
	 * Asks the service object for an adapted binding factory and falls back to the default
	 * factory. If the chosen factory returns null, the default factory creates the binding
	 * instead.
	 */
	protected void publishServices(IServiceContainerContext context,
			IServiceContainerService service) throws ServiceException {
		IServiceBindingFactory bindingFactory = (IServiceBindingFactory) AdapterTools
				.getAdapter(service.getService(), IServiceBindingFactory.class,
						getDefaultBindingFactory());
		IServiceBinding binding = bindingFactory.createBinding(this);
		if (binding == null) {
			// don't accept null bindings
			binding = getDefaultBindingFactory().createBinding(this);
		}
		binding.bind(service, context);
	}

	protected void publishZeroconf() throws Exception {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			publishZeroconf(context);
		}
	}

	protected void publishZeroconf(IServiceContainerContext context)
			throws ServiceException {
		for (IServiceContainerService service : context
				.getServiceContainerServices()) {
			publishZeroconf(context, service);
		}
	}

	/**
	 * Builds the DNS-SD type from the service's zeroconf.type parameter or the container default,
	 * plus protocol and domain. It then collects properties and registers the record with JmDNS;
	 * any exception is wrapped in a ServiceException.
	 */
	protected void publishZeroconf(IServiceContainerContext context,
			IServiceContainerService containerService) throws ServiceException {
		try {
			IConfig config = containerService.getConfig();

			String serviceDomain = getZeroconfDomain();
			String serviceProtocol = getZeroconfProtocol();

			String serviceType = config.getInitParameter(PARAM_ZEROCONF_TYPE);
			if (StringTools.isEmpty(serviceType)) {
				serviceType = getZeroconfType();
			}
			// For type _http, protocol _tcp and domain local this yields _http._tcp.local. with a
			// trailing dot.
			String fqn = serviceType + "." + serviceProtocol + "." + serviceDomain + "."; //$NON-NLS-1$

			String serviceName = config.getInitParameter(PARAM_ZEROCONF_NAME);
			if (StringTools.isEmpty(serviceName)) {
				// For a service with id echo this gives echo- followed by a random UUID, so the
				// name changes on every start.
				serviceName = containerService.getId() + "-" + UUID.randomUUID().toString();
			}

			Map<String, Object> properties = new HashMap<String, Object>();
			// Defaults are filled in first, so the configured properties below can overwrite them.
			publishZeroconf(context, containerService, properties);

			// set/override all zeroconf service properties from configuration
			String[] names = config.getInitParameterNames();
			String propertyPrefix = PARAM_ZEROCONF_PROPERTIES + "."; //$NON-NLS-1$
			// Each parameter named zeroconf.properties.X becomes property X after expression
			// expansion; zeroconf.properties.version=2 sets version to 2.
			for (String name : names) {
				if (name.startsWith(propertyPrefix)) {
					String value = config.getInitParameter(name);
					value = expand(value);
					String propName = name.substring(propertyPrefix.length());
					properties.put(propName, value);
				}
			}
			Log.debug(
					"{} zeroconf register service {}@{}:{} with properties {}",
					getLabel(), //$NON-NLS-1$
					serviceName, fqn, getCurrentPort(), properties);
			// Arguments are type, instance name, port, weight 0, priority 0, persistent false and
			// the property map.
			ServiceInfo info = ServiceInfo.create(fqn, serviceName,
					getCurrentPort(), 0, 0, false, properties);
			// Relies on startZeroconf having set the holder, which basicStart does immediately
			// before this runs.
			jmdnsHolder.get().registerService(info);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Default properties: the service's qualified path, a description that falls back to the
	 * service id, and the class name of the service object.
	 */
	protected void publishZeroconf(IServiceContainerContext context,
			IServiceContainerService containerService,
			Map<String, Object> properties) {
		IConfig config = containerService.getConfig();
		properties.put("path", containerService.getQualifiedPath()); //$NON-NLS-1$
		String serviceDescription = config
				.getInitParameter(PARAM_ZEROCONF_DESCRIPTION);
		if (StringTools.isEmpty(serviceDescription)) {
			serviceDescription = containerService.getId();
		}
		properties.put("description", serviceDescription); //$NON-NLS-1$
		properties.put("service", containerService.getService().getClass()
				.getName()); //$NON-NLS-1$
	}

	/**
	 * Null is rejected, but duplicates are not checked: adding the same context twice lists it
	 * twice, and the lifecycle loops then visit it twice.
	 */
	@Override
	public void registerServiceContainerContext(
			IServiceContainerContext context) {
		if (context == null) {
			throw new NullPointerException("context can't be null");
		}
		serviceContexts.add(context);
		// The adapter provides the label used in the status message.
		IPresentationSupport ps = PresentationAdapter.create(context,
				context.getId());
		triggerChanged("serviceContexts", null, context);
		reportStatus(Msg.getString(
				"CommonServiceContainer.reportRegisterContext.message",
				getLabel(), ps.getLabel()), 0);
	}

	@Override
	public final Object removeAttribute(Object key) {
		// Listeners receive the removed value as the old value and null as the new value.
		Object tempValue = attributes.removeAttribute(key);
		triggerChanged(key, tempValue, null);
		return tempValue;
	}

	@Override
	public void removeReporter(IReporter reporterToRemove) {
		reporter.removeReporter(reporterToRemove);
	}

	@Override
	public IProgressMonitor reportActivityStart(IMessage activity, int style) {
		return reporter.reportActivityStart(activity, style);
	}

	@Override
	public void reportError(String title, String message, Throwable t, int style) {
		reporter.reportError(title, message, t, style);
	}

	@Override
	public void reportMessage(String title, String message, int style) {
		reporter.reportMessage(title, message, style);
	}

	@Override
	public void reportStatus(String message, int style) {
		reporter.reportStatus(message, style);
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setName("container");
		element.setAttributeValue("class", this.getClass().getName());
		element.setAttributeValue(NAME_AUTOSTART,
				String.valueOf(isAutoStart()));
		element.setAttributeValue(NAME_ZEROCONF,
				String.valueOf(isZeroconf()));
		element.setAttributeValue(NAME_ZEROCONFTYPE, getZeroconfType());
		element.setAttributeValue(NAME_ZEROCONFTARGET, getZeroconfTarget());
		if (getSessionExpiration() instanceof IElementSerializable) {
			((IElementSerializable) getSessionExpiration()).serialize(element,
					NAME_SESSIONEXPIRE);
		}
	}

	@Override
	public final Object setAttribute(Object key, Object value) {
		// Listeners receive the previous value returned by the map and the new value.
		Object tempValue = attributes.setAttribute(key, value);
		triggerChanged(key, tempValue, value);
		return tempValue;
	}

	/**
	 * Of the plain setters, only this one fires a change notification; the zeroconf and session
	 * setters do not.
	 */
	public void setAutoStart(boolean autoStart) {
		Object oldValue = this.autoStart;
		this.autoStart = autoStart;
		triggerChanged("autoStart", oldValue, autoStart);
	}

	/**
	 * Replaces the template and gives each registered context its own copy; contexts created later
	 * get theirs in createServiceContainerContext.
	 */
	public void setSessionExpiration(ExpirationPredicate sessionExpiration) {
		this.sessionExpiration = sessionExpiration;
		for (IServiceContainerContext context : serviceContexts) {
			context.setSessionExpiration(sessionExpiration
					.copy());
		}
	}

	public void setZeroconf(boolean zeroconf) {
		this.zeroconf = zeroconf;
	}

	public void setZeroconfTarget(String zeroconfTarget) {
		this.zeroconfTarget = zeroconfTarget;
	}

	public void setZeroconfType(String zeroconfType) {
		this.zeroconfType = zeroconfType;
	}

	/**
	 * Hook for subclasses with a transport; it runs after services are bound and before zeroconf
	 * starts.
	 */
	protected void startConnector() throws Exception {
	}

	/**
	 * Contexts start before their services are initialized; a runtime exception here ends
	 * basicStart.
	 */
	protected void startContexts() {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			context.start();
		}
	}

	/**
	 * Returns early while a holder is held, so repeated calls acquire at most once.
	 * ReferenceCounted.get receives the JmDNS class, the fixed name localhost, a factory that
	 * creates JmDNS on the resolved address and a consumer that closes it. The acquire here is
	 * paired with the release in stopZeroconf.
	 */
	protected void startZeroconf() throws Exception {
		if (jmdnsHolder != null) {
			return;
		}
		InetAddress address;
		if (StringTools.isEmpty(getZeroconfTarget())) {
			address = InetAddress.getLocalHost();
		} else {
			address = InetAddress.getByName(getZeroconfTarget());
		}
		String name = "localhost";
		jmdnsHolder = ReferenceCounted.get(JmDNS.class, name,
				OnError.rethrow(() -> JmDNS.create(address, name)),
				OnError.rethrowConsumer(x -> x.close()));
		jmdnsHolder.acquire();
		Log.debug("{} started zeroconf at {}", getLabel(), address);
	}

	protected void stopConnector() throws Exception {
		// optional
	}

	protected void stopContexts() {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			context.stop();
		}
	}

	/**
	 * Release errors are swallowed. The holder is cleared only after a successful release, so
	 * after a failure it stays set and startZeroconf returns early.
	 */
	protected void stopZeroconf() throws Exception {
		if (jmdnsHolder != null) {
			try {
				jmdnsHolder.release(null);
				jmdnsHolder = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Walks every context and service; the per-service step does nothing here and is meant to undo
	 * a subclass bind.
	 */
	protected void unpublishServices() throws Exception {
		for (IServiceContainerContext context : getServiceContainerContexts()) {
			unpublishServices(context);
		}
	}

	protected void unpublishServices(IServiceContainerContext context)
			throws Exception {
		for (IServiceContainerService service : context
				.getServiceContainerServices()) {
			unpublishServices(context, service);
		}
	}

	protected void unpublishServices(IServiceContainerContext context,
			IServiceContainerService service) throws Exception {
	}

	/**
	 * Unregisters every service on the held instance and ignores errors, so stopZeroconf still
	 * runs afterwards.
	 */
	protected void unpublishZeroconf() throws Exception {
		if (jmdnsHolder != null) {
			try {
				jmdnsHolder.get().unregisterAllServices();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Contexts that are not registered are ignored. remove drops only the first equal entry, and
	 * notification and reporting happen only when something was removed.
	 */
	@Override
	public void unregisterServiceContainerContext(
			IServiceContainerContext context) {
		if (serviceContexts.remove(context)) {
			triggerChanged("serviceContexts", context, null);
			IPresentationSupport ps = PresentationAdapter.create(context,
					context.getId());
			reportStatus(Msg.getString(
					"CommonServiceContainer.reportUnregister.message",
					getLabel(), ps.getLabel()), 0);
		}
	}

}
