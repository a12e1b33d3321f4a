package de.obvara.service.common;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;
import de.obvara.tools.session.ISession;
import de.obvara.tools.session.SessionProvider;
import de.obvara.tools.session.ThreadSessionProvider;
import de.obvara.tools.string.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.slf4j.LoggerFactory;

/**
 * Per-thread access to the service and request being handled. Every attach must be matched by one
 * detach on the same thread, since nested attaches stack and the top entries are current.
 */
public final class ServiceContext {

	/**
	 * Installed as the global session provider in the static initializer, so session lookups
	 * elsewhere resolve to the request attached on this thread.
	 */
	private static final ThreadSessionProvider SESSION_PROVIDER = new ThreadSessionProvider();

	/**
	 * One stack per thread so nested attach calls can be undone in order. The thread-local is
	 * removed when the stack empties.
	 */
	private static final ThreadLocal<Stack<IService>> SERVICE;

	private static final ThreadLocal<Stack<IServiceRequest>> SERVICE_REQUEST;

	private static final Attribute ATTR_FINALLY;

	static {
		// inject a ThreadSessionProvider so we have "automatic" access to a session of the
		// current (service) thread.
		SessionProvider.set(SESSION_PROVIDER);
		// initialValue means get() never returns null, so callers test isEmpty rather than null.
		SERVICE = new ThreadLocal<Stack<IService>>() {
			@Override
			protected Stack<IService> initialValue() {
				return new Stack<IService>();
			}
		};
		SERVICE_REQUEST = new ThreadLocal<Stack<IServiceRequest>>() {
			@Override
			protected Stack<IServiceRequest> initialValue() {
				return new Stack<IServiceRequest>();
			}
		};
		// Key under which the list of finally functors is stored on the request.
		ATTR_FINALLY = new Attribute("finally");
	}

	/**
	 * Add a functor task that must be performed at the end of the current {@link IServiceRequest}.
	 * 
	 * @param functor
	 *            The {@link IFunctor} to be invoked at the end of the current {@link IServiceRequest}.
	 */
	@SuppressWarnings("unchecked")
	public static void addFinally(IFunctor functor) {
		// With no request attached, the functor is dropped without any error.
		addFinally(getServiceRequest(), functor);
	}

	/**
	 * Add a functor task that must be performed at the end of the current {@link IServiceRequest}.
	 * 
	 * @param functor
	 *            The {@link IFunctor} to be invoked at the end of the current {@link IServiceRequest}.
	 * @param callbackData
	 *            The data that will be passed as an additional argument when the {@link IFunctor} is called.
	 */
	public static void addFinally(final IFunctor functor, final Object callbackData) {
		// The wrapper appends callbackData as the last argument of the call it receives, after any
		// arguments the caller supplied. It then delegates to the given functor.
		IFunctor wrapper = new IFunctor() {

			@Override
			public Object perform(IFunctorCall call) throws FunctorException {
				call.getArgs().add(callbackData);
				return functor.perform(call);
			}
		};
		addFinally(getServiceRequest(), wrapper);
	}

	/**
	 * Add a functor task that must be performed at the end of an {@link IServiceRequest}.
	 * 
	 * @param request
	 *            The {@link IServiceRequest} at the end of which the {@link IFunctor} must be invoked.
	 * @param functor
	 *            The {@link IFunctor} to be invoked.
	 */
	@SuppressWarnings("unchecked")
	public static void addFinally(IServiceRequest request, IFunctor functor) {
		// A null request makes this a no-op.
		if (request == null) {
			return;
		}
		// The list is created on the first add and stored on the request. Later adds and
		// getFinally work on that same list object.
		List<IFunctor> tempList = (List<IFunctor>) request.getAttribute(ATTR_FINALLY);
		if (tempList == null) {
			tempList = new ArrayList<IFunctor>();
			request.setAttribute(ATTR_FINALLY, tempList);
		}
		tempList.add(functor);
	}

	/**
	 * Service and request are pushed as a pair. A null request is still pushed, so
	 * getServiceRequest returns null while it is on top. The session provider then gets a source
	 * that yields null instead of the request.
	 */
	public static void attach(final IService service, final IServiceRequest request) {
		SERVICE.get().push(service);
		SERVICE_REQUEST.get().push(request);
		SESSION_PROVIDER.attach((request == null) ? () -> null : request);
	}

	public static void detach() {
		// Empty stacks are tolerated, so an unmatched detach leaves them unchanged. Removing the
		// thread-local once a stack empties keeps pooled threads from holding finished services
		// and requests.
		Stack<IService> stackService = SERVICE.get();
		if (!stackService.isEmpty()) {
			stackService.pop();
			if (stackService.isEmpty()) {
				SERVICE.remove();
			}
		}
		Stack<IServiceRequest> stackRequest = SERVICE_REQUEST.get();
		if (!stackRequest.isEmpty()) {
			stackRequest.pop();
			if (stackRequest.isEmpty()) {
				SERVICE_REQUEST.remove();
			}
		}
		// Runs even when both stacks were already empty.
		SESSION_PROVIDER.detach();
	}

	/**
	 * Get the list of functors to be executed at the end of the current {@link IServiceRequest}.
	 * 
	 * @return The list of {@link IFunctor}s at the end of the current {@link IServiceRequest}.
	 */
	public static List<IFunctor> getFinally() {
		// Returns the live list stored on the request, not a copy.
		return getFinally(getServiceRequest());
	}

	/**
	 * Get the list of functors to be executed at the end of an {@link IServiceRequest}.
	 * 
	 * @param request
	 *            The {@link IServiceRequest} at the end of which the {@link IFunctor}s must be invoked.
	 * @return The list of {@link IFunctor}s at the end of the {@link IServiceRequest}.
	 */
	@SuppressWarnings("unchecked")
	public static List<IFunctor> getFinally(IServiceRequest request) {
		// With no request or no stored list, this returns the immutable Collections.EMPTY_LIST;
		// adding to it throws UnsupportedOperationException. Otherwise it returns the request's
		// own list, and changes to that list affect it.
		if (request == null) {
			return Collections.EMPTY_LIST;
		}
		List<IFunctor> tempList = (List<IFunctor>) request.getAttribute(ATTR_FINALLY);
		if (tempList == null) {
			return Collections.EMPTY_LIST;
		}
		return tempList;
	}

	/**
	 * Lookup order is the request's "logger" attribute if a request is attached, otherwise the
	 * service's. If neither applies, a logger named "<service logger>" is used. When a request is
	 * attached, the service attribute is never consulted.
	 */
	public static org.slf4j.Logger getLogger() {
		Object logger = null;

		IServiceRequest request = getServiceRequest();
		if (request == null) {
			IService service = getService();
			if (service == null) {
				logger = LoggerFactory.getLogger("<service logger>");
			} else {
				logger = service.getAttribute("logger");
			}
		} else {
			logger = request.getAttribute("logger");
		}

		// A missing value or a value of any other type falls back to "<service logger>".
		if (!(logger instanceof org.slf4j.Logger)) {
			return LoggerFactory.getLogger("<service logger>");
		}
		return (org.slf4j.Logger) logger;
	}

	/**
	 * Top of this thread's service stack, or null when nothing is attached.
	 */
	public static IService getService() {
		Stack<IService> stack = SERVICE.get();
		if (stack.isEmpty()) {
			return null;
		}
		return stack.peek();
	}

	/**
	 * Get an attribute of the current {@link IService}.
	 * 
	 * @param service
	 *            The {@link IService}.
	 * @param key
	 *            The key used to access the attribute.
	 * @return The attribute.
	 */
	public static Object getServiceAttribute(IService service, Object key) {
		if (service == null) {
			return null;
		}
		return service.getAttribute(key);
	}

	/**
	 * Get an attribute of the current {@link IService}.
	 * 
	 * @param key
	 *            The key used to access the attribute.
	 * @return The attribute.
	 */
	public static Object getServiceAttribute(Object key) {
		return getServiceAttribute(getService(), key);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code String} representing the value of the parameter
	 */
	public static String getServiceParameter(IService service, String name, String defaultValue) {
		if (service == null) {
			return defaultValue;
		}
		String value = service.getServiceConfig().getInitParameter(name);
		// Only a missing parameter yields defaultValue. An empty string is returned as is.
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code String} representing the value of the parameter
	 */
	public static String getServiceParameter(String name, String defaultValue) {
		return getServiceParameter(getService(), name, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code boolean} representing the value of the parameter
	 */
	public static boolean getServiceParameterAsBoolean(IService service, String name, boolean defaultValue) {
		// A missing parameter reaches the converter as null, together with defaultValue.
		String value = getServiceParameter(service, name, null);
		return Converter.asBoolean(value, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code boolean} representing the value of the parameter
	 */
	public static boolean getServiceParameterAsBoolean(String name, boolean defaultValue) {
		return getServiceParameterAsBoolean(getService(), name, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code double} representing the value of the parameter
	 */
	public static double getServiceParameterAsDouble(IService service, String name, double defaultValue) {
		String value = getServiceParameter(service, name, null);
		return Converter.asDouble(value, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code double} representing the value of the parameter
	 */
	public static double getServiceParameterAsDouble(String name, double defaultValue) {
		return getServiceParameterAsDouble(getService(), name, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code float} representing the value of the parameter
	 */
	public static float getServiceParameterAsFloat(IService service, String name, float defaultValue) {
		String value = getServiceParameter(service, name, null);
		return Converter.asFloat(value, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code float} representing the value of the parameter
	 */
	public static float getServiceParameterAsFloat(String name, float defaultValue) {
		return getServiceParameterAsFloat(getService(), name, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code int} representing the value of the parameter
	 */
	public static int getServiceParameterAsInt(IService service, String name, int defaultValue) {
		String value = getServiceParameter(service, name, null);
		return Converter.asInteger(value, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code int} representing the value of the parameter
	 */
	public static int getServiceParameterAsInt(String name, int defaultValue) {
		return getServiceParameterAsInt(getService(), name, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param service
	 *            The service to query for its parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code long} representing the value of the parameter
	 */
	public static long getServiceParameterAsLong(IService service, String name, long defaultValue) {
		String value = getServiceParameter(service, name, null);
		return Converter.asLong(value, defaultValue);
	}

	/**
	 * Get the value of a specific service init parameter.
	 * 
	 * @param name
	 *            a {@code String} specifying the name of the parameter
	 * 
	 * @param defaultValue
	 *            A default value to be returned if the value is unavailable.
	 * 
	 * @return A {@code long} representing the value of the parameter
	 */
	public static long getServiceParameterAsLong(String name, long defaultValue) {
		return getServiceParameterAsLong(getService(), name, defaultValue);
	}

	public static IServiceRequest getServiceRequest() {
		Stack<IServiceRequest> stack = SERVICE_REQUEST.get();
		if (stack.isEmpty()) {
			return null;
		}
		return stack.peek();
	}

	/**
	 * The session comes from the current request, not from the session provider.
	 */
	public static ISession getSession() {
		IServiceRequest request = getServiceRequest();
		if (request == null) {
			return null;
		}
		return request.getSession();
	}

	/**
	 * Stored on the current request only, so getLogger sees it until that request is detached.
	 * With no request attached, the logger is discarded.
	 */
	public static void setLogger(org.slf4j.Logger logger) {
		IServiceRequest request = getServiceRequest();
		if (request != null) {
			request.setAttribute("logger", logger);
		}
	}

	/**
	 * Set an attribute of the current {@link IService}.
	 * 
	 * @param service
	 *            The {@link IService} .
	 * @param key
	 *            The key used to access the attribute.
	 * @param attr
	 *            The attribute.
	 */
	public static void setServiceAttribute(IService service, Object key, Object attr) {
		if (service == null) {
			return;
		}
		service.setAttribute(key, attr);
	}

	/**
	 * Sets an attribute of the current {@link IService}.
	 * 
	 * @param key
	 *            The key used to access the attribute.
	 * @param attr
	 *            The attribute.
	 */
	public static void setServiceAttribute(Object key, Object attr) {
		setServiceAttribute(getService(), key, attr);
	}

	/**
	 * Static access only; not instantiable.
	 */
	private ServiceContext() {
		super();
	}

}
