/*
 * Runs a service through an implementor object that a factory builds, either from a fixed
 * prototype or from an "implementor" configuration template, and adapts that object to IService
 * according to the interfaces it implements. The scope string sets how long an implementor lives:
 * application scope keeps one instance created in basicInit and dropped in basicDestroy, session
 * scope keeps one per session, and any other value creates a fresh one per call. Each invoke binds
 * the expression evaluator to the thread, adds reserved args and runs the before, invoke and after
 * hooks in that order.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.CommonService;
import de.obvara.service.common.Service2FunctorAdapter;
import de.obvara.service.common.Service2InvocationAdapter;
import de.obvara.service.common.Service2PojoAdapter;
import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.ThreadContextAwareResolver;
import de.obvara.tools.factory.GenericFactory;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.factory.SimpleSingletonFactory;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.IInvocationSupport;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.session.ISession;

/**
 * A template {@link IService} implementation based on (additionnal) POJO
 * implementations.
 * 
 */
public class ObjectBasedService extends CommonService {

	public static final String SCOPE_APPLICATION = "application";

	public static final String SCOPE_SESSION = "session";

	public static final String SCOPE_REQUEST = "request";

	/**
	 * Compared with the three SCOPE_ constants by equals; a null or unknown value matches none of
	 * them, so getImplementor creates a new implementor for each call.
	 */
	private String scope = SCOPE_APPLICATION;

	/**
	 * Session attribute key under which session scope keeps each session's implementor.
	 */
	private final Attribute attrImplementor = new Attribute("implementor");

	/**
	 * Set only while application scoped, by basicInit, and cleared by basicDestroy.
	 */
	private IService applicationImplementor;

	private IFactory<Object> implementorFactory;

	/**
	 * Cached unwrapped implementor; cleared whenever the factory changes and rebuilt lazily by
	 * getImplementorPrototype.
	 */
	private Object implementorPrototype;

	/**
	 * Controls whether serialize writes the implementor or its template back out; defaults to
	 * true.
	 */
	private boolean serializeImplementor = true;

	public ObjectBasedService() {
		super();
	}

	public ObjectBasedService(IFactory factory) {
		super(factory);
	}

	public ObjectBasedService(IFactory factory, Object prototype) {
		super(factory);
		setImplementorPrototype(prototype);
	}

	public ObjectBasedService(Object prototype) {
		super();
		setImplementorPrototype(prototype);
	}

	@Override
	final protected void basicDestroy() throws ServiceException {
		super.basicDestroy();
		// With a null request, application scope yields the stored instance, while other scopes
		// fall through to getImplementor's last branch and create a new one.
		IService tempImplementor = getImplementor(null);
		try {
			if (tempImplementor != null) {
				tempImplementor.destroy();
			}
		} finally {
			// Runs in finally so the stored reference is dropped even when the implementor's
			// destroy throws.
			if (isApplicationScoped()) {
				setApplicationImplementor(null);
			}
		}
	}

	@Override
	final protected void basicInit(IServiceConfig config)
			throws ServiceException {
		super.basicInit(config);
		// Built and initialized whatever the scope, but kept only when application scoped.
		IService tempImplementor = createImplementor(null);
		try {
			if (tempImplementor != null) {
				tempImplementor.init(config);
			}
		} finally {
			// In finally, so the application implementor is stored even if its init throws.
			if (isApplicationScoped()) {
				setApplicationImplementor(tempImplementor);
			}
		}
	}

	/**
	 * Default middle step between basicInvokeBefore and basicInvokeAfter; subclasses may override
	 * any of these hooks, and invoke always calls them in that fixed order.
	 */
	protected void basicInvoke(IService tempImplementor,
			IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		tempImplementor.invoke(request, response);
	}

	protected void basicInvokeAfter(IService tempImplementor,
			IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		// nothing to do
	}

	protected void basicInvokeBefore(IService tempImplementor,
			IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		// nothing to do
	}

	/**
	 * Called from invoke's finally block, before the resolver is detached, whether or not the
	 * other hooks threw.
	 */
	protected void basicInvokeFinally(IService tempImplementor,
			IServiceRequest request, IServiceResponse response) {
		// nothing to do
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// Keeps the current scope when the element has no scope attribute.
		setScope(element.attributeValue("scope", getScope()));
		// A nested implementor element replaces any prototype-based factory with a GenericFactory
		// that uses this element as its template.
		IElement template = element.element("implementor");
		if (template != null) {
			GenericFactory factory = new GenericFactory();
			factory.setResultClass(Object.class);
			factory.setTemplate(template);
			setImplementorFactory(factory);
		}
	}

	protected IService createImplementor(IServiceRequest request)
			throws ServiceException {
		try {
			// Without a factory there is no implementor, and invoke then returns without doing
			// anything.
			if (getImplementorFactory() == null) {
				return null;
			}
			// Creation takes empty args; ObjectCreationException is rethrown as ServiceException.
			Object pojo = getImplementorFactory().createInstance(Args.create());
			return wrapImplementor(pojo);
		} catch (ObjectCreationException e) {
			throw new ServiceException(e);
		}
	}

	protected IService getApplicationImplementor() {
		return applicationImplementor;
	}

	protected IService getImplementor(IServiceRequest request)
			throws ServiceException {
		// Example: scope "session" with a request whose session lacks the attribute creates,
		// stores and returns a new implementor; the next request in the same session gets the
		// stored one.
		if (isApplicationScoped()) {
			return getApplicationImplementor();
		} else if (isSessionScoped() && request != null) {
			ISession session = request.getSession();
			if (session == null) {
				throw new ServiceException("Session support required.");
			}
			IService implementor = (IService) session.getAttribute(attrImplementor);
			if (implementor == null) {
				implementor = createImplementor(request);
				session.setAttribute(attrImplementor, implementor);
			}
			return implementor;
		} else {
			return createImplementor(request);
		}
	}

	public IFactory<Object> getImplementorFactory() {
		return implementorFactory;
	}

	public Object getImplementorPrototype() {
		if (implementorPrototype == null) {
			try {
				// Derived from a freshly created implementor with its adapter stripped; a
				// ServiceException leaves the field null, so null is returned.
				implementorPrototype = unwrapImplementor(createImplementor(null));
			} catch (ServiceException e) {
				// ignore
			}
		}
		return implementorPrototype;
	}

	public String getScope() {
		return scope;
	}

	@Override
	final public void invoke(IServiceRequest request, IServiceResponse response)
			throws ServiceException {
		// A null implementor, as when no factory is set, makes the call a no-op with the args
		// untouched.
		IService tempImplementor = getImplementor(request);
		if (tempImplementor == null) {
			return;
		}
		IStringEvaluator tempResolver = getExpressionEvaluator();
		// Attached before the args are prepared and detached in the finally below, so expressions
		// evaluated in the hooks see this service's evaluator.
		ThreadContextAwareResolver.attach(tempResolver);
		IArgs args = request.getArgs();
		prepareArgsInvoke(args);
		// Put after prepareArgsInvoke, so these reserved keys overwrite any caller values of the
		// same name.
		args.put("_name", request.getName());
		args.put("_request", request);
		args.put("_response", response);
		try {
			basicInvokeBefore(tempImplementor, request, response);
			basicInvoke(tempImplementor, request, response);
			basicInvokeAfter(tempImplementor, request, response);
		} finally {
			basicInvokeFinally(tempImplementor, request, response);
			ThreadContextAwareResolver.detach(tempResolver);
		}
	}

	public boolean isApplicationScoped() {
		return SCOPE_APPLICATION.equals(scope);
	}

	public boolean isRequestScoped() {
		return SCOPE_REQUEST.equals(scope);
	}

	public boolean isSerializeImplementor() {
		return serializeImplementor;
	}

	public boolean isSessionScoped() {
		return SCOPE_SESSION.equals(scope);
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setAttributeValue("scope", getScope());
		if (isSerializeImplementor()) {
			// Only the two factory kinds this class creates are written: a prototype as an object,
			// a template copied into a new implementor element; any other factory is left out.
			if (getImplementorFactory() instanceof SimpleSingletonFactory) {
				Object object = ((SimpleSingletonFactory) getImplementorFactory()).getObject();
				ElementTools.putObject(element, "implementor", object);
			} else if (getImplementorFactory() instanceof GenericFactory) {
				IElement template = ((GenericFactory) getImplementorFactory()).getTemplate();
				IElement implementorElement = element.newElementMapped("implementor");
				ElementTools.copy(implementorElement, template);
			}
		}
	}

	protected void setApplicationImplementor(IService implementor) {
		this.applicationImplementor = implementor;
	}

	public void setImplementorFactory(IFactory<Object> implementorFactory) {
		this.implementorFactory = implementorFactory;
		// Clears the cached prototype so getImplementorPrototype re-derives it from the new
		// factory.
		this.implementorPrototype = null;
	}

	public void setImplementorPrototype(Object prototype) {
		// setImplementorFactory below clears this field again, so getImplementorPrototype later
		// rebuilds the value from the singleton factory.
		this.implementorPrototype = prototype;
		if (prototype == null) {
			setImplementorFactory(null);
		} else {
			setImplementorFactory(new SimpleSingletonFactory(Object.class, prototype));
		}
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setSerializeImplementor(boolean serialize) {
		this.serializeImplementor = serialize;
	}

	protected Object unwrapImplementor(IService implementor) {
		// Reverses wrapImplementor: each adapter yields the object it wraps, and anything else,
		// including a plain IService or null, is returned unchanged.
		if (implementor instanceof Service2PojoAdapter) {
			return ((Service2PojoAdapter) implementor).getImplementor();
		} else if (implementor instanceof Service2FunctorAdapter) {
			return ((Service2FunctorAdapter) implementor).getImplementor();
		} else if (implementor instanceof Service2InvocationAdapter) {
			return ((Service2InvocationAdapter) implementor).getImplementor();
		} else {
			return implementor;
		}
	}

	protected IService wrapImplementor(Object pojo) {
		// Checks run in order, so an object implementing both IInvocationSupport and IService gets
		// the invocation adapter rather than being used directly; objects matching none get the
		// POJO adapter.
		if (pojo instanceof IInvocationSupport) {
			return new Service2InvocationAdapter(this, (IInvocationSupport) pojo);
		} else if (pojo instanceof IFunctor) {
			return new Service2FunctorAdapter(this, (IFunctor) pojo);
		} else if (pojo instanceof IService) {
			return (IService) pojo;
		} else {
			return new Service2PojoAdapter(this, pojo);
		}
	}

}
