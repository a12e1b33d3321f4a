/*
 * Serves HTTP requests by resolving an implementation name and passing the call to the attached
 * service container service. The name comes from the "_name" argument, else the first segment of
 * the path info, else "_OnService". "favicon.ico" yields null and "system:" names are answered
 * locally. Every other call builds container request and response objects from the arguments built
 * in createArgs and from the container session kept in the HTTP session. It copies servlet request
 * attributes in, invokes the decorated service, copies attribute keys back, and returns the
 * response value. The container session is written back to the HTTP session in a finally block, so
 * it is kept even when the invocation throws.
 */
package de.obvara.service.servlet.http;

import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.IServiceContainerServiceRequest;
import de.obvara.service.container.IServiceContainerServiceResponse;
import de.obvara.service.container.IServiceContainerSession;
import de.obvara.service.servlet.common.IServiceContainerServiceServlet;
import de.obvara.servlet.common.CommonServlet;
import de.obvara.servlet.common.CommonServletRequest;
import de.obvara.servlet.common.CommonServletResponse;
import de.obvara.servlet.common.ServletBONTools;
import de.obvara.tools.adapter.AdapterTools;
import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.locator.ILocatorFactory;
import de.obvara.tools.result.LocatorBasedResult;
import de.obvara.tools.string.StringTools;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Provide service access to a service container service.
 *
 * The implementation to be invoked is determined either by 1) using the
 * "_name" parameter of the request or 2) using the path info part of the
 * request uri (e.g. <servletpath>/<implementation name>)
 *
 */
public class ServiceServlet extends CommonServlet implements IServiceContainerServiceServlet {

	/**
	 * Init parameter names; the values they name end up in argnameContent and argnameAttachments
	 * through the setters.
	 */
	public static final String INITPARAM_ARGNAMECONTENT = "argnameContent"; //$NON-NLS-1$

	public static final String INITPARAM_ARGNAMEATTACHMENTS = "argnameAttachments"; //$NON-NLS-1$

	protected static final String ARG_PARAMS = "_params"; //$NON-NLS-1$

	protected static final String ARG_REQUEST = "_request"; //$NON-NLS-1$

	protected static final String ARG_RESPONSE = "_response"; //$NON-NLS-1$

	public static final String ARG_SERVLET = "_servlet"; //$NON-NLS-1$

	protected static final String ARG_UPLOAD = "_upload"; //$NON-NLS-1$

	protected static final String ARG_UPLOADS = "_uploads"; //$NON-NLS-1$

	private static final Logger Log = LoggerFactory.getLogger(ServiceServlet.class);

	/**
	 * HTTP session attribute under which the container session is stored between requests;
	 * getSession and setSession must use the same key.
	 */
	protected static final String ATTR_SESSION = "session"; //$NON-NLS-1$

	private IServiceContainerService serviceContainerService;

	/**
	 * Argument key that receives the upload locator when no request parameter already supplied a
	 * value under this key.
	 */
	private String argnameContent = "document"; //$NON-NLS-1$

	private String argnameAttachments = "attachments"; //$NON-NLS-1$

	protected void basicDestroy() {
		// do nothing
	}

	protected void basicInit(ServletConfig config) throws ServletException {
		// do nothing
	}

	protected Object basicService(CommonServletRequest servletRequest, CommonServletResponse servletResponse)
			throws Exception {
		if (Log.isEnabledForLevel(Level.DEBUG)) {
			Log.debug("ServiceServlet enter service '" + servletRequest.getRequestURI() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Declared before the try so the finally block can see serviceRequest; it stays null if
		// the call fails before the container request is created.
		IArgs args = null;
		IServiceContainerSession session = null;
		IServiceContainerServiceRequest serviceRequest = null;
		IServiceContainerServiceResponse serviceResponse = null;
		try {
			args = createArgs(servletRequest, servletResponse);
			//
			// check for name of the implementation to call
			//
			//
			// first: check parameter "_name"
			//
			String name = (String) args.get("_name"); //$NON-NLS-1$
			//
			// second: check request info (used to access implementation)
			//
			if (StringTools.isEmpty(name)) {
				// Only the first path segment is used, e.g. "/orders/list" becomes "orders/list"
				// and then "orders"; a path info of "/" leaves an empty string, which falls
				// through to the default.
				name = servletRequest.getPathInfo();
				if (name != null) {
					if (name.startsWith("/")) { //$NON-NLS-1$
						name = name.substring(1);
					}
					int slashPos = name.indexOf('/');
					if (slashPos >= 0) {
						name = name.substring(0, slashPos);
					}
				}
			}
			//
			// finally: default name
			//
			if (StringTools.isEmpty(name)) {
				name = "_OnService"; //$NON-NLS-1$
			}
			//
			// filter non service calls
			// (e.g. favicon.ico)
			//
			if (name.equals("favicon.ico")) { //$NON-NLS-1$
				return null;
			}
			//
			// System calls (monitor)
			//
			if (name.startsWith("system:")) { //$NON-NLS-1$
				// Only the suffix is checked, so "system:ping" and "system:x:ping" both return
				// "success". Any other "system:" name fails with UnsupportedOperationException.
				if (name.endsWith(":ping")) { //$NON-NLS-1$
					return "success"; //$NON-NLS-1$
				}
				if (name.endsWith(":console")) { //$NON-NLS-1$
					return createConsole(servletRequest, servletResponse, args);
				}
				//
				throw new UnsupportedOperationException("operation " + name + " not supported"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			//
			// now: implementation operations
			//
			if (this.getServiceContainerService() != null) {
				if (Log.isEnabledForLevel(Level.DEBUG)) {
					Log.debug("ServiceServlet invoke implementation '" + servletRequest.getRequestURI() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Reads the HTTP session without creating one, so the container may receive a null
				// session on a first call.
				session = getSession(servletRequest);
				serviceRequest = getServiceContainerService().createServiceRequest(name, args, session);
				serviceResponse = getServiceContainerService().createServiceResponse();
				//
				@SuppressWarnings("unchecked")
				Enumeration<String> en = servletRequest.getAttributeNames();
				// Servlet request attributes are copied onto the container request before invoke,
				// so the implementation sees values set by earlier filters or servlets.
				while (en.hasMoreElements()) {
					String attributeName = en.nextElement();
					serviceRequest.getServiceRequest().setAttribute(attributeName,
							servletRequest.getAttribute(attributeName));
				}
				getServiceContainerService().getDecoratedService().invoke(serviceRequest.getServiceRequest(),
						serviceResponse.getServiceResponse());
				//
				Object[] keys = serviceRequest.getAttributeKeys();
				for (int i = 0; i < keys.length; i++) {
					Object key = keys[i];
					if (key instanceof String) {
						servletRequest.setAttribute((String) key, serviceRequest.getServiceRequest().getAttribute(key));
					}
				}
				return serviceResponse.getServiceResponse().getValue();
			} else {
				if (Log.isEnabledForLevel(Level.DEBUG)) {
					Log.debug(
							"ServiceServlet has no service implementation at '" + servletRequest.getRequestURI() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			//
			return null;
		} catch (ServiceRetryException e) {
			if (Log.isEnabledForLevel(Level.DEBUG)) {
				Log.debug("ServiceServlet retry request '" + servletRequest.getRequestURI() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			servletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return null;
		} catch (ServiceException e) {
			// Unwraps the ServiceException so the real cause propagates. A cause that is an Error
			// cannot be thrown as Exception, so the wrapper itself is rethrown in that case.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			} else {
				throw e;
			}
		} finally {
			// The session is taken from the container request, so a session replaced or cleared
			// during invoke is the one stored; a null session removes the HTTP attribute.
			if (serviceRequest != null) {
				session = serviceRequest.getServiceContainerSession();
				setSession(servletRequest, session);
			}
		}
	}

	/**
	 * Builds the argument map from request parameters first and reserved keys after, so
	 * "_request", "_response", "_params" and "_upload" overwrite any parameter of the same name.
	 * With a null request only "_servlet" is set.
	 */
	protected IArgs createArgs(CommonServletRequest request, CommonServletResponse response)
			throws ServletException, IOException {
		Args args = Args.create();
		if (request != null) {
			String[] names = getParameterNames(request);
			for (int i = 0; i < names.length; i++) {
				ArgTools.putPath(args, names[i], ServletBONTools.getRequestParameterObject(request, names[i]));
			}
			//
			args.put(ARG_REQUEST, request);
			args.put(ARG_RESPONSE, response);
			args.put(ARG_PARAMS, getParameters(request));
			//
			ILocator tempLocator = getLocator(request);
			args.put(ARG_UPLOAD, tempLocator);
			// A request parameter named like argnameContent takes precedence over the upload
			// locator, which is always still available under "_upload".
			if (args.get(argnameContent) == null) {
				args.put(argnameContent, tempLocator);
			}
			//
			if (args.get(argnameAttachments) == null) {
				List<Attachment> attachments = AttachmentTools.getAttachments();
				args.put(argnameAttachments, attachments);
			}
		}
		args.put(ARG_SERVLET, this);
		return args;
	}

	/**
	 * Returns the text "console not found" when the container service adapts to no
	 * ILocatorFactory, when "console.html" is missing, or when creating the locator fails with
	 * IOException; otherwise it returns the page as an HTML result.
	 */
	protected Object createConsole(CommonServletRequest request, CommonServletResponse response, IArgs args) {
		ILocatorFactory factory = (ILocatorFactory) AdapterTools.getAdapter(this.getServiceContainerService(),
				ILocatorFactory.class, null);
		if (factory == null) {
			return "console not found"; //$NON-NLS-1$
		}
		try {
			ILocator consoleLocator = factory.createLocator("console.html"); //$NON-NLS-1$
			if (consoleLocator == null || !consoleLocator.exists()) {
				return "console not found"; //$NON-NLS-1$
			}
			return new LocatorBasedResult("text/html", consoleLocator); //$NON-NLS-1$
		} catch (IOException e) {
			return "console not found"; //$NON-NLS-1$
		}
	}

	public String getArgnameAttachments() {
		return argnameAttachments;
	}

	public String getArgnameContent() {
		return argnameContent;
	}

	public IServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

	/**
	 * Returns null when no HTTP session exists yet, without creating one.
	 */
	protected IServiceContainerSession getSession(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		if (httpSession == null) {
			return null;
		}
		return (IServiceContainerSession) httpSession.getAttribute(ATTR_SESSION);
	}

	public void setArgnameAttachments(String argnameAttachments) {
		this.argnameAttachments = argnameAttachments;
	}

	public void setArgnameContent(String argnameContent) {
		this.argnameContent = argnameContent;
	}

	@Override
	public void setServiceContainerService(IServiceContainerService serviceContainerService) {
		this.serviceContainerService = serviceContainerService;
	}

	/**
	 * A null session removes the stored attribute but never creates an HTTP session just to clear
	 * it. A non-null session creates the HTTP session if needed.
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
			httpSession.setAttribute(ATTR_SESSION, session);
		}
	}
}
