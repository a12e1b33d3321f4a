/*
 * Invokes the container service named by the "_name" argument and stores its value as the message
 * result. It loads the container session from the HTTP session and copies request attributes into
 * the container request. After invoke, String attribute keys are copied back and the possibly
 * changed container session is saved. A retry signal becomes status 503 without a result, and a
 * ServiceException is unwrapped to its cause.
 */
package de.obvara.service.servlet.sif;

import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.IServiceContainerServiceRequest;
import de.obvara.service.container.IServiceContainerServiceResponse;
import de.obvara.service.container.IServiceContainerSession;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Forward the call to the service container. If no service is defined, skip
 * this whole handler.
 * 
 * The implementation to be invoked is taken from the "_name" argument of the
 * message.
 * 
 */
public class RequestServiceInvocationHandler extends CommonMessageHandler {

	private static final Logger Log = LoggerFactory.getLogger(RequestServiceInvocationHandler.class);

	protected static final String ATTR_SESSION = "session"; //$NON-NLS-1$

	/**
	 * Never creates an HTTP session; returns null when none exists.
	 */
	protected IServiceContainerSession getSession(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		if (httpSession == null) {
			return null;
		}
		return (IServiceContainerSession) httpSession.getAttribute(ATTR_SESSION);
	}

	@Override
	public void handle(IMessage message) throws Exception {
		//
		IServiceContainerService service = message.getServlet().getServiceContainerService();
		// Without a container service the handler returns quietly and leaves the result unset.
		if (service == null) {
			Log.debug("SIF no service implementation at '" + message.getRequest().getRequestURI() + "'");
			return;
		}
		//
		IServiceContainerSession session = null;
		IServiceContainerServiceRequest serviceRequest = null;
		IServiceContainerServiceResponse serviceResponse = null;
		//
		try {
			session = getSession(message.getRequest());
			Log.debug("SIF invocation attach protocol session {}", session);
			//
			IArgs args = message.getArgs();
			//
			String name = (String) message.getArgs().get("_name"); //$NON-NLS-1$
			//
			String argsString = ArgTools.toPrintString(args, "", //$NON-NLS-1$
					new String[] { "_name", "_content", "_request", "_response", "_servlet", "_args" });
			//
			if (Log.isEnabledForLevel(Level.TRACE)) {
				Log.trace("SIF invocation request {}({}{})", new Object[] { name, argsString.isEmpty() ? "" : "\n", //$NON-NLS-1$ //$NON-NLS-2$
						argsString });
			} else {
				Log.debug("SIF invocation request {}", name);
			}
			//
			serviceRequest = service.createServiceRequest(name, args, session);
			serviceResponse = service.createServiceResponse();
			//
			Enumeration<?> en = message.getRequest().getAttributeNames();
			while (en.hasMoreElements()) {
				String attributeName = (String) en.nextElement();
				serviceRequest.getServiceRequest().setAttribute(attributeName,
						message.getRequest().getAttribute(attributeName));
			}
			service.getDecoratedService().invoke(serviceRequest.getServiceRequest(),
					serviceResponse.getServiceResponse());
			//
			Object[] keys = serviceRequest.getAttributeKeys();
			// Only String keys can be servlet attribute names, so other key types are dropped.
			for (int i = 0; i < keys.length; i++) {
				Object key = keys[i];
				if (key instanceof String) {
					message.getRequest().setAttribute((String) key,
							serviceRequest.getServiceRequest().getAttribute(key));
				}
			}
			Object result = serviceResponse.getServiceResponse().getValue();
			//
			if (Log.isEnabledForLevel(Level.TRACE)) {
				Log.trace("SIF invocation response {} ->{}", name, result); //$NON-NLS-1$
			} else {
				Log.debug("SIF invocation response {}", name); //$NON-NLS-1$
			}
			message.setResult(result);
		} catch (ServiceRetryException e) {
			// Returns with status 503 and leaves the message result unchanged.
			Log.debug("SIF retry request");
			message.getResponse().setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		} catch (ServiceException e) {
			// The cause is thrown when it is an Exception; an Error cause leaves the
			// ServiceException itself to propagate.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			} else {
				throw e;
			}
		} finally {
			// Runs even when invoke throws, but only once a container request exists.
			if (serviceRequest != null) {
				session = serviceRequest.getServiceContainerSession();
				setSession(message.getRequest(), session);
			}
		}
	}

	/**
	 * A disposed container session invalidates the whole HTTP session instead of being stored.
	 * getSession(true) creates the HTTP session first, so a new one may be created only to be
	 * invalidated.
	 */
	protected void setSession(HttpServletRequest request, IServiceContainerSession session) {
		if (session == null) {
			HttpSession httpSession = request.getSession(false);
			if (httpSession == null) {
				return;
			}
			httpSession.removeAttribute(ATTR_SESSION);
		} else {
			HttpSession httpSession = request.getSession(true);
			if (session.isDisposed()) {
				httpSession.invalidate();
			} else {
				httpSession.setAttribute(ATTR_SESSION, session);
			}
		}
	}

}
