/*
 * Exposes an IServiceContainerService over XML-RPC. For each HTTP request, getServer returns an
 * invoker that accepts only "call" (a service name) and "callArgs" (a service name plus a list or
 * struct). Each call builds a container request bound to the container session held in the HTTP
 * session, copies the servlet request attributes in, and invokes the decorated service. It then
 * copies String-keyed attributes back and converts the response value to XmlRpcResult through the
 * converter registry, which the static block fills with this package's three converters.
 * setServiceContainerService must run before the first request.
 */
package de.obvara.service.servlet.xmlrpc;

import de.obvara.service.api.ServiceException;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.IServiceContainerServiceRequest;
import de.obvara.service.container.IServiceContainerServiceResponse;
import de.obvara.service.container.IServiceContainerSession;
import de.obvara.service.servlet.common.IServiceContainerServiceServlet;
import de.obvara.tools.converter.ConversionException;
import de.obvara.tools.converter.ConverterRegistry;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.IInvocationSupport;
import de.obvara.tools.reflect.MethodException;
import de.obvara.tools.reflect.MethodExecutionException;
import de.obvara.tools.reflect.MethodInternalException;
import de.obvara.tools.reflect.MethodNotFoundException;
import de.obvara.tools.xmlrpc.servlet.XmlRpcMarshaling;
import de.obvara.tools.xmlrpc.servlet.XmlRpcServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;

/**
 * An IServiceContainerService accessible via the XML-RPC protocol.
 */
@SuppressWarnings("serial")
public class ServiceServlet extends XmlRpcServlet implements
		IServiceContainerServiceServlet {
	/**
	 * Key for the container session inside the HTTP session; getSession reads it and setSession
	 * writes or removes it.
	 */
	static protected final String ATTR_SESSION = "session";

	static {
		// the converters the results go through (XmlRpcResult)
		ConverterRegistry.get().register(new XmlRpcResultFromArgsConverter());
		ConverterRegistry.get().register(new XmlRpcResultFromLocatorConverter());
		ConverterRegistry.get().register(new XmlRpcResultFromLocatorSupportConverter());
	}

	/**
	 * Read on every call inside getServer, so a null here fails each XML-RPC request.
	 */
	private IServiceContainerService serviceContainerService;

	protected Object createServer() {
		return null;
	}

	protected Object getServer(final HttpServletRequest request) {
		// A new invoker per HTTP request, capturing that request so its session and attributes are
		// the ones used.
		return new IInvocationSupport() {
			public Object invoke(String method, IArgs args)
					throws MethodException {
				String name;
				Object newArgs;
				// "call" takes only the service name; the service then receives an empty argument
				// set from Args.create().
				if ("call".equals(method)) {
					if (args.size() != 1) {
						throw new MethodInternalException(ServiceServlet.class,
								method, "'name' argument expected");
					}
					name = (String) args.get(0);
					newArgs = Args.create();
				} else if ("callArgs".equals(method)) {
					if (args.size() != 2) {
						throw new MethodInternalException(ServiceServlet.class,
								method,
								"'name' and 'args' arguments expected");
					}
					name = (String) args.get(0);
					// The second argument is unmarshalled from its XML-RPC form, and only an IArgs
					// result (list or struct) is accepted, before any container object is created.
					newArgs = XmlRpcMarshaling.unmarshal(args.get(1));
					if (newArgs instanceof IArgs) {
						// ok
					} else {
						throw new MethodInternalException(ServiceServlet.class,
								method, "list or struct expected");
					}
				} else {
					throw new MethodNotFoundException(ServiceServlet.class,
							method);
				}
				// Declared before the try so the finally block can tell whether a request was
				// created.
				IServiceContainerSession session = null;
				IServiceContainerServiceRequest scReq = null;
				IServiceContainerServiceResponse scRes = null;
				try {
					// look up the container session stored in the http session
					session = getSession(request);
					scReq = getServiceContainerService().createServiceRequest(
							name, (IArgs) newArgs, session);
					scRes = getServiceContainerService().createServiceResponse();
					{
						// keep track of request attributes
						for (Enumeration e = request.getAttributeNames(); e
								.hasMoreElements();) {
							String attributeName = (String) e.nextElement();
							scReq.getServiceRequest().setAttribute(
									attributeName,
									request.getAttribute(attributeName));
						}
					}
					getServiceContainerService().getDecoratedService().invoke(
							scReq.getServiceRequest(), scRes.getServiceResponse());
					// copy attributes back from service request
					{
						// Only String keys go back, since servlet attributes are named by strings;
						// other keys stay on the service request.
						Object[] keys = scReq.getAttributeKeys();
						for (int i = 0; i < keys.length; i++) {
							Object key = keys[i];
							if (key instanceof String) {
								request.setAttribute((String) key, scReq
										.getServiceRequest().getAttribute(key));
							}
						}
					}
					Object result = scRes.getServiceResponse().getValue();
					// The registry picks the converter by the result's type; for example, an IArgs
					// result becomes a Map through XmlRpcResultFromArgsConverter.
					return ConverterRegistry.get().convert(result,
							XmlRpcResult.class);
				} catch (ServiceException e) {
					// Unwraps one level: a cause that is an Exception is reported, while an Error
					// cause or no cause reports the ServiceException itself.
					Throwable inner = (e.getCause() == null ? e : e.getCause());
					if (inner instanceof Exception) {
						throw new MethodExecutionException(
								ServiceServlet.class, name, inner);
					} else {
						throw new MethodExecutionException(
								ServiceServlet.class, name, e);
					}
				} catch (ConversionException e) {
					throw new MethodExecutionException(ServiceServlet.class,
							name, e);
				} finally {
					// synchronize session state to the http session
					if (scReq != null) {
						session = scReq.getServiceContainerSession();
						setSession(request, session);
					}
				}
			}
		};
	}

	public IServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

	protected IServiceContainerSession getSession(HttpServletRequest req) {
		// Passing false reads without creating an HTTP session.
		HttpSession httpSession = req.getSession(false);
		if (httpSession == null)
			return null;
		return (IServiceContainerSession) httpSession
				.getAttribute(ATTR_SESSION);
	}

	@Override
	public void setServiceContainerService(IServiceContainerService service) {
		this.serviceContainerService = service;
	}

	/**
	 * Set the session state for the http servlet request.
	 * 
	 * @param session
	 *            The session state to be set
	 */
	protected void setSession(HttpServletRequest req,
			IServiceContainerSession session) {
		// A null session clears the stored one, and only within an existing HTTP session; none is
		// created just to remove it.
		if (session == null) {
			HttpSession httpSession = req.getSession(false);
			if (httpSession == null) {
				return;
			} else {
				httpSession.removeAttribute(ATTR_SESSION);
			}
		} else {
			// A non-null session needs somewhere to live, so an HTTP session is created if
			// missing.
			HttpSession httpSession = req.getSession(true);
			httpSession.setAttribute(ATTR_SESSION, session);
		}
	}

}
