package de.obvara.service.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.component.IInitializeable;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.event.AttributeChangedEvent;
import de.obvara.tools.event.Event;
import de.obvara.tools.event.EventDispatcher;
import de.obvara.tools.event.EventType;
import de.obvara.tools.event.INotificationListener;
import de.obvara.tools.event.INotificationSupport;
import de.obvara.tools.event.ResumedEvent;
import de.obvara.tools.event.StartedEvent;
import de.obvara.tools.event.StopRequestedEvent;
import de.obvara.tools.event.StoppedEvent;
import de.obvara.tools.event.SuspendedEvent;
import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.locator.ILocatorFactory;
import de.obvara.tools.locator.LocatorTools;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.presentation.IPresentationSupport;
import de.obvara.tools.reflect.IClassLoaderSupport;
import de.obvara.tools.string.StringTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Base for configurable container components. It holds the id, base directory, init parameters and
 * decorators and serializes them back. It runs a start/suspend/resume/stop lifecycle under one
 * lock and fires the state events after that lock is released.
 */
abstract public class ServiceContainerObject implements IElementConfigurable,
		IElementSerializable, IContextSupport, IPresentationSupport,
		INotificationSupport, IFileEnvironment, IInitializeable,
		IClassLoaderSupport, IInitParameterSupport {
	/**
	 * A list of all registered decorators.
	 */
	private List<IServiceContainerDecorator<?>> decorators = new ArrayList<IServiceContainerDecorator<?>>();

	public static final String ATTR_DECORATORS = "decorators";

	public static final String ATTR_STATE = "state";

	private static final Logger Log = LoggerFactory
			.getLogger(ServiceContainerObject.class);

	private static final IMessageBundle Msg = PACKAGE.Messages;

	private EventDispatcher dispatcher = new EventDispatcher(this);

	private IElement element;

	private Object context;

	private String baseDirName;

	private String id;

	private final Map<String, String> initParameters = new HashMap<String, String>();

	private Object lock = new Object();

	private boolean persistent = true;

	private IStringEvaluator expressionEvaluator;

	private volatile boolean started = false;

	private volatile boolean suspended = false;

	/**
	 * Handed out by getLocatorFactory, so every lookup goes through basicCreateLocator and the
	 * context current at lookup time.
	 */
	private final ILocatorFactory locatorFactoryFacade = new ILocatorFactory() {
		public ILocator createLocator(String location) throws IOException {
			// only the locator factories in my scope are used
			return basicCreateLocator(location);
		}
	};

	protected ServiceContainerObject() {
		super();
	}

	/**
	 * @see de.obvara.tools.event.INotificationSupport#addNotificationListener(de.obvara.tools.event.EventType,
	 *      de.obvara.tools.event.INotificationListener)
	 */
	public void addNotificationListener(EventType type,
			INotificationListener listener) {
		dispatcher.addNotificationListener(type, listener);
	}

	/**
	 * Create a locator following the file and its context
	 * 
	 * @param location
	 *            The location to create a locator for
	 * 
	 * @return The locator
	 * @throws IOException
	 */
	protected ILocator basicCreateLocator(String location) throws IOException {
		ILocatorFactory resultFactory = LocatorTools
				.createLookupFactory(new Object[] { getContext() });
		// the locator is looked up in the context of myself
		return resultFactory.createLocator(location);
	}

	protected void basicResume() throws Exception {
		// remember: call super in overriding method if state transition.
	}

	/**
	 * Checked exceptions are wrapped and runtime ones are rethrown unchanged, so this never
	 * returns normally.
	 */
	protected void basicResumeFailed(Throwable e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new ServiceContainerException(e);
	}

	protected void basicResumeOk() {
		Event event = new ResumedEvent(this);
		triggerEvent(event);
		triggerChanged(ATTR_STATE, null, null);
	}

	protected void basicStart() throws Exception {
		// remember: call super in overriding method if state transition.
	}

	protected void basicStartAfter() throws Exception {
	}

	protected void basicStartBefore() throws Exception {
	}

	protected void basicStartFailed(Throwable e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new ServiceContainerException(e);
	}

	protected void basicStartOk() {
		Event event = new StartedEvent(this);
		triggerEvent(event);
		triggerChanged(ATTR_STATE, null, null);
	}

	protected void basicStop() throws Exception {
		// remember: call super in overriding method if state transition.
	}

	protected void basicStopAfter() throws Exception {
	}

	protected void basicStopBefore() throws Exception {
	}

	protected void basicStopFailed(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new ServiceContainerException(e);
	}

	protected void basicStopOk() {
		Event event = new StoppedEvent(this);
		triggerEvent(event);
		triggerChanged(ATTR_STATE, null, null);
		if (Log.isEnabledForLevel(Level.DEBUG)) {
			Log.debug("stopped '" + getId() + "'");
		}
	}

	protected boolean basicStopRequested(Set<?> visited) {
		return true;
	}

	protected void basicSuspend() throws Exception {
		// remember: call super in overriding method if state transition.
	}

	protected void basicSuspendFailed(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new ServiceContainerException(e);
	}

	protected void basicSuspendOk() {
		Event event = new SuspendedEvent(this);
		triggerEvent(event);
		triggerChanged(ATTR_STATE, null, null);
	}

	/**
	 * Configure myself (and all contained decorators and other components) from
	 * the provided description
	 * 
	 * @param element
	 * @throws ConfigurationException
	 */
	public void configure(IElement element) throws ConfigurationException {
		this.element = element;
		// Current values act as defaults, so attributes missing from the element keep what was set
		// before.
		setId(element.attributeValue("id", getId()));
		setBaseDirName(element.attributeValue("basedir",
				getBaseDirName()));

		// Parameters are replaced, not merged. A parameter element without a name is stored under
		// a null key.
		initParameters.clear();
		for (Iterator<IElement> it = element.elementIterator("parameter"); it
				.hasNext();) {
			IElement parameterElement = it.next();
			String tempName = parameterElement.attributeValue("name", null);
			String tempValue = parameterElement.attributeValue("value", null);
			initParameters.put(tempName, tempValue);
		}

		// the decorators have to be cleared before build it new. Unregister
		// is silently performed.
		decorators.clear();
		// Decorators are rebuilt in document order. startDecorators uses that order, and
		// stopDecorators runs it in reverse.
		for (Iterator<IElement> it = element.elementIterator("decorator"); it
				.hasNext();) {
			IElement decoratorElement = it.next();
			IServiceContainerDecorator<?> decorator = createServiceContainerDecorator();
			((IElementConfigurable) decorator).configure(decoratorElement);
			registerServiceContainerDecorator(decorator);
		}
	}

	protected abstract MapResolver createExpressionEvaluator();

	abstract protected IServiceContainerDecorator<?> createServiceContainerDecorator();

	protected String createServiceContainerDecoratorId() {
		String id = Msg.getString("ServiceContainerObject.newDecorator.label",
				new Object[0]);
		// Yields the label, then "label 2", "label 3" and so on until no current decorator uses
		// it.
		int index = 2;
		while (isServiceContainerDecoratorIdUsed(id)) {
			id = Msg.getString("ServiceContainerObject.newDecorator.label",
					new Object[0]) + " " + (index++);
		}
		return id;
	}

	/**
	 * Return the variant of template, expanded with global context variables.
	 * 
	 * @param template
	 * @return
	 */
	protected String expand(String template) {
		// Empty or null templates give null, not an empty string. On an evaluation error the
		// template is returned unexpanded.
		if (StringTools.isEmpty(template)) {
			return null;
		}
		// The component's own evaluator is tried first, then the global evaluator in UNTRUSTED
		// mode.
		IStringEvaluator evaluator = TaggedStringEvaluator
				.decorate(new IStringEvaluator[] { getExpressionEvaluator(),
						ExpressionEvaluator.get(Mode.UNTRUSTED), });
		try {
			return StringTools.safeString(evaluator.evaluate(template,
					Args.create()));
		} catch (EvaluationException e) {
			return template;
		}
	}

	public File getBaseDir() {
		return FileTools.resolvePath(getFileEnvironment().getBaseDir(),
				getBaseDirName());
	}

	public String getBaseDirName() {
		return baseDirName;
	}

	public ClassLoader getClassLoader() {
		// The context's class loader is preferred when the context supplies one.
		if (context instanceof IClassLoaderSupport) {
			return ((IClassLoaderSupport) context).getClassLoader();
		}
		return getClass().getClassLoader();
	}

	/**
	 * Retrieve the context object the component is configured for
	 * 
	 * @return The context object. The type of the element depends on the
	 *         implementation.
	 */
	public Object getContext() {
		return context;
	}

	public String getDescription() {
		return getTip();
	}

	public IElement getElement() {
		return element;
	}

	protected IStringEvaluator getExpressionEvaluator() {
		// Created lazily on first use by the subclass factory.
		if (expressionEvaluator == null) {
			expressionEvaluator = createExpressionEvaluator();
		}
		return expressionEvaluator;
	}

	protected IFileEnvironment getFileEnvironment() {
		if (context instanceof IFileEnvironment) {
			return (IFileEnvironment) context;
		}
		return FileEnvironment.get();
	}

	public String getIconName() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public String[] getInitParameterNames() {
		// Returns a copy of the names. getInitParameters returns the live map, and changes made
		// through it fire no event.
		return initParameters.keySet().toArray(
				new String[initParameters.size()]);
	}

	public Map<String, String> getInitParameters() {
		return initParameters;
	}

	public String getLabel() {
		return getId();
	}

	public ILocatorFactory getLocatorFactory() {
		return locatorFactoryFacade;
	}

	public File getProfileDir() {
		return getFileEnvironment().getProfileDir();
	}

	abstract public IServiceContainerContainer getServiceContainerContainer();

	/**
	 * Retrieve a list of contained ServiceContainerDecorator instances.
	 * 
	 * @return The list of ServiceContainerDecorator instances.
	 */
	public IServiceContainerDecorator<?>[] getServiceContainerDecorators() {
		return decorators
				.toArray(new IServiceContainerDecorator[decorators.size()]);
	}

	/**
	 * The string evaluator used to expand my variables.
	 * 
	 * @return The string evaluator
	 */
	abstract protected IStringEvaluator getStringEvaluator();

	public File getTempDir() {
		return getFileEnvironment().getTempDir();
	}

	/**
	 * If a ServiceContainer has to provide a short description in some
	 * textbased user interface it will call this method. A null return value is
	 * allowed and triggers the retrieval of the label via
	 * {@link #getLabel()}.
	 * 
	 * @return The tip of the component.
	 */
	public String getTip() {
		return getLabel();
	}

	public File getWorkingDir() {
		return getFileEnvironment().getWorkingDir();
	}

	public void initializeAfterConstruction() {
		// do nothing - to be overridden
	}

	public void initializeAfterCreation() {
		// do nothing - to be overridden
	}

	public boolean isPersistent() {
		return persistent;
	}

	protected boolean isServiceContainerDecoratorIdUsed(String id) {
		for (IServiceContainerDecorator<?> decorator : decorators) {
			// The id must not be null here.
			if (id.equals(decorator.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The started state of the Plugin
	 * 
	 * @return true, if started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * The suspended state of the Plugin
	 * 
	 * @return true, if suspended
	 */
	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Lookup and return a contained ServiceContainerDecoratorComponent based on
	 * its unique id. Return null if nothing is found.
	 * 
	 * @param id
	 * @return The ServiceContainerDecorator instance or null
	 */
	public IServiceContainerDecorator<?> lookupServiceContainerDecorator(
			String id) {
		for (final IServiceContainerDecorator<?> decorator : decorators) {
			// Every registered decorator must have a non-null id, and a null argument matches
			// nothing.
			if (decorator.getId().equals(id)) {
				return decorator;
			}
		}
		return null;
	}

	/**
	 * Register a ServiceContainerDecorator instance in my scope.
	 * 
	 * @param decorator
	 */
	public void registerServiceContainerDecorator(
			IServiceContainerDecorator<?> decorator) {
		if (decorator == null) {
			throw new NullPointerException("decorator can't be null");
		}
		decorators.add(decorator);
		triggerChanged(ATTR_DECORATORS, null, decorator);
	}

	public void removeNotificationListener(EventType type,
			INotificationListener listener) {
		dispatcher.removeNotificationListener(type, listener);
	}

	/**
	 * Resume me
	 */
	public final void resume() {
		// A no-op unless started and suspended. Events fire after the lock is released, so
		// listeners run without holding it.
		synchronized (lock) {
			if (!started) {
				return;
			}
			if (!suspended) {
				return;
			}
			// With the base failure handler this throws, leaving suspended true and firing no
			// ResumedEvent.
			try {
				basicResume();
			} catch (Exception e) {
				basicResumeFailed(e);
			}
			suspended = false;
		}
		basicResumeOk();
	}

	/**
	 * Persist my state in an {@link IElement} defined format.
	 * 
	 * @param element
	 *            The element to hold myself.
	 * @throws ElementSerializationException
	 */
	public void serialize(IElement element) throws ElementSerializationException {
		element.setAttributeValue("id", getId());
		element.setAttributeValue("basedir", getBaseDirName());
		// Parameters are written in HashMap order, not in configured order.
		for (final Iterator<Map.Entry<String, String>> it = initParameters
				.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, String> entry = it.next();
			final IElement parameterElement = element.newElementMapped("parameter");
			parameterElement.setAttributeValue("name", entry.getKey());
			parameterElement.setAttributeValue("value", entry.getValue());
		}
		for (final IServiceContainerDecorator<?> decorator : decorators) {
			final IElement decoratorElement = element.newElementMapped("decorator");
			((IElementSerializable) decorator).serialize(decoratorElement);
		}
	}

	public void setBaseDirName(String baseDirName) {
		this.baseDirName = baseDirName;
	}

	public void setContext(Object context) throws ConfigurationException {
		this.context = context;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setId(String id) {
		// The change event fires even when the id is unchanged.
		Object oldValue = this.id;
		this.id = id;
		triggerChanged("id", oldValue, id);
	}

	public void setInitParameter(String key, String value) {
		initParameters.put(key, value);
		triggerChanged("initParameters", null, value);
	}

	public void setInitParameters(Map<String, String> pInitParameters) {
		initParameters.clear();
		for (final Iterator<Map.Entry<String, String>> it = pInitParameters
				.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<String, String> entry = it.next();
			initParameters.put(entry.getKey(), entry.getValue());
		}
		triggerChanged("initParameters", null, null);
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * Start me
	 */
	public final void start() {
		synchronized (lock) {
			if (started) {
				return;
			}
			// The hooks run in order. A failure skips the rest, leaves started false and fires no
			// StartedEvent. A successful start also clears suspended.
			try {
				basicStartBefore();
				basicStart();
				basicStartAfter();
			} catch (Exception e) {
				basicStartFailed(e);
				// Reached only if an override of basicStartFailed does not rethrow.
				return;
			}
			started = true;
			suspended = false;
		}
		basicStartOk();
	}

	protected void startDecorators() {
		final IServiceContainerDecorator<?>[] tempDecorators = getServiceContainerDecorators();
		for (final IServiceContainerDecorator<?> decorator : tempDecorators) {
			decorator.start();
		}
	}

	/**
	 * Stop me
	 */
	public final void stop() {
		synchronized (lock) {
			if (!started) {
				return;
			}
			// Unlike start, a failure whose handler does not rethrow still marks the object
			// stopped and fires StoppedEvent. The base handler rethrows, leaving started true.
			try {
				basicStopBefore();
				basicStop();
				basicStopAfter();
			} catch (Exception e) {
				basicStopFailed(e);
			}
			started = false;
		}
		basicStopOk();
	}

	protected void stopDecorators() {
		final IServiceContainerDecorator<?>[] tempDecorators = getServiceContainerDecorators();
		// stop in reversed order to rollback
		// in reverse dependency order
		for (int i = tempDecorators.length - 1; i >= 0; i--) {
			final IServiceContainerDecorator<?> decorator = tempDecorators[i];
			decorator.stop();
		}
	}

	/**
	 * Ask me and my listeners whether a stop request is accepted. Objects
	 * already in visited are not asked again.
	 * 
	 * @param visited
	 * @return true, if the stop request is accepted
	 */
	public final boolean stopRequested(Set visited) {
		// The visited set breaks cycles between objects that ask each other, and an object already
		// asked counts as accepting. A null set disables this check.
		if (visited != null) {
			if (visited.contains(this)) {
				return true;
			}
			visited.add(this);
		}
		if (basicStopRequested(visited)) {
			if (Log.isEnabledForLevel(Level.DEBUG)) {
				Log.debug("stopRequested accept '" + getId() + "'");
			}
			Event event = new StopRequestedEvent(this, visited);
			triggerEvent(event);
			// Accepted only if basicStopRequested agrees and no listener vetoed the
			// StopRequestedEvent.
			return !event.isVetoed();
		}
		if (Log.isEnabledForLevel(Level.DEBUG)) {
			Log.debug("stopRequested deny '" + getId() + "'");
		}
		return false;
	}

	/**
	 * Suspend me
	 */
	public final void suspend() {
		// A no-op unless started and not yet suspended. With the base failure handler, a failing
		// basicSuspend leaves suspended false.
		synchronized (lock) {
			if (!started) {
				return;
			}
			if (suspended) {
				return;
			}
			try {
				basicSuspend();
			} catch (Exception e) {
				basicSuspendFailed(e);
			}
			suspended = true;
		}
		basicSuspendOk();
	}

	protected void triggerChanged(Object attribute, Object oldValue,
			Object newValue) {
		Event event = new AttributeChangedEvent(this, attribute, oldValue,
				newValue);
		triggerEvent(event);
	}

	protected void triggerEvent(Event event) {
		dispatcher.triggerEvent(event);
	}

	/**
	 * Unregister a ServiceContainerDecorator instance in my scope.
	 * 
	 * @param decorator
	 */
	public void unregisterServiceContainerDecorator(
			IServiceContainerDecorator<?> decorator) {
		decorators.remove(decorator);
		triggerChanged(ATTR_DECORATORS, decorator, null);
	}

}
