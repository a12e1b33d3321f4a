/*
 * Runs each HTTP request through ordered handler chains. The constructor fills the request,
 * response and error chains with defaults; service tags the request with an id, runs the request
 * chain and, unless a handler already replied, the response chain. Any exception is stored on the
 * message and handed to the error chain, then rethrown to the container. Handlers pass data to one
 * another through the message object, so a later handler depends on what earlier ones set, and a
 * Break thrown by a handler ends its chain.
 */
package de.obvara.service.servlet.sif;

import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.servlet.common.IServiceContainerServiceServlet;
import de.obvara.servlet.common.CommonServletRequest;
import de.obvara.servlet.common.CommonServletResponse;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.attribute.IAttributeSupport;
import de.obvara.tools.monitor.Trace;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ServiceServlet extends HttpServlet implements
		IServiceContainerServiceServlet, IAttributeSupport {

	/**
	 * The logger instance to use.
	 */
	private final static Logger Log = LoggerFactory
			.getLogger(ServiceServlet.class);

	/**
	 * Attribute store behind the IAttributeSupport methods below.
	 */
	private final AttributeMap attributes = new AttributeMap();

	/**
	 * Set through setServiceContainerService; handlers reach it via the message, as the system
	 * console lookup does.
	 */
	private IServiceContainerService serviceContainerService;

	private final List<IMessageHandler> requestHandlerList = new ArrayList<IMessageHandler>();
	private final List<IMessageHandler> responseHandlerList = new ArrayList<IMessageHandler>();
	private final List<IMessageHandler> errorHandlerList = new ArrayList<IMessageHandler>();

	/**
	 * Guards counter so concurrent requests each get a distinct id; the first request gets "0",
	 * the next "1".
	 */
	private Object lock = new Object();
	private int counter = 0;

	public ServiceServlet() {
		super();
		initialize();
	}

	/**
	 * Each add method appends after the defaults, so for example an added request handler runs
	 * only if no earlier handler threw Break.
	 */
	public void addErrorHandler(IMessageHandler handler) {
		errorHandlerList.add(handler);
	}

	public void addRequestHandler(IMessageHandler handler) {
		requestHandlerList.add(handler);
	}

	public void addResponseHandler(IMessageHandler handler) {
		responseHandlerList.add(handler);
	}

	/**
	 * Override if you need to do anything explicitly when the servlet shuts
	 * down.
	 */
	protected void basicDestroy() {
		// empty as default
	}

	/**
	 * Override if you need to do anything explicitly when the servlet starts
	 * up.
	 * 
	 * @throws ServletException
	 */
	protected void basicInit(ServletConfig config) throws ServletException {
		// empty as default
	}

	/**
	 * @see jakarta.servlet.Servlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		basicDestroy();
	}

	public Object getAttribute(Object key) {
		return attributes.getAttribute(key);
	}

	public IServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

	protected void handleError(IMessage message) throws IOException,
			ServletException {
		// Failures inside the error chain are ignored so the original exception is the one
		// rethrown; IOException and ServletException keep their type and anything else is wrapped
		// in a ServletException with its message.
		try {
			processMessage(message, errorHandlerList);
		} catch (Exception e) {
		}
		if (message.getException() instanceof IOException) {
			throw (IOException) message.getException();
		}
		if (message.getException() instanceof ServletException) {
			throw (ServletException) message.getException();
		}
		throw new ServletException(message.getException().getMessage(),
				message.getException());
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init runs first so the servlet config is stored before the subclass hook runs.
		super.init(config);
		basicInit(config);
	}

	/**
	 * Order matters: the system message handler must precede service invocation so its Break skips
	 * it, and encoding must precede header setting and sending.
	 */
	private void initialize() {
		// default handler chains for request, response and error processing
		requestHandlerList.add(new RequestMethodOptionsHandler());
		requestHandlerList.add(new RequestFaviconHandler());
		requestHandlerList.add(new RequestDecodeFileBasedHandler());
		requestHandlerList.add(new RequestDecodeHandler());
		requestHandlerList.add(new RequestArgsAddPathHandler());
		requestHandlerList.add(new RequestArgsAddParametersHandler());
		requestHandlerList.add(new RequestArgsAddDefaultsHandler());
		requestHandlerList.add(new RequestNameHandler());
		requestHandlerList.add(new RequestSystemMessageHandler());
		requestHandlerList.add(new RequestServiceInvocationHandler());
		responseHandlerList.add(new ResponseCustomizeHandler());
		responseHandlerList.add(new ResponseUnwrapResultHandler());
		responseHandlerList.add(new ResponseEncodeHandler());
		responseHandlerList.add(new ResponseHeaderHandler());
		responseHandlerList.add(new ResponseSendHandler());
		errorHandlerList.add(new ErrorResultArgsHandler());
		errorHandlerList.add(new ErrorResultStringHandler());
		errorHandlerList.add(new ResponseEncodeHandler());
		errorHandlerList.add(new ErrorStatusHandler());
		errorHandlerList.add(new ResponseHeaderHandler());
		errorHandlerList.add(new ResponseSendHandler());
	}

	protected void processMessage(IMessage message,
			List<IMessageHandler> handlerChain) throws Exception {
		// A Break ends only this chain; any other exception leaves the loop and skips the
		// remaining handlers.
		for (IMessageHandler handler : handlerChain) {
			try {
				handler.handle(message);
			} catch (Break e) {
				// break signals termination of processing
				break;
			}
		}
	}

	/**
	 * Hook called once per request from the finally block, even after errors; does nothing by
	 * default.
	 */
	protected void release(IMessage message) {
	}

	public Object removeAttribute(Object key) {
		return attributes.removeAttribute(key);
	}

	/**
	 * @see HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 */
	protected final void service(HttpServletRequest basicRequest,
			HttpServletResponse basicResponse) throws ServletException,
			IOException {
		synchronized (lock) {
			basicRequest.setAttribute("de.obvara.uls.requestid",
					String.valueOf(counter++));
		}
		CommonServletRequest request = new CommonServletRequest(basicRequest);
		CommonServletResponse response = new CommonServletResponse(
				basicResponse);
		IMessage message = new Message(this, request, response);
		try {
			try {
				Log.debug("SIF process request '{}'", request.getRequestURI());
				processMessage(message, requestHandlerList);
				// A reply written during the request chain, checked through the wrapped response,
				// skips the whole response chain.
				if (response.isReplied()) {
					Log.debug("SIF response is already replied");
				} else {
					Trace.get().sample(Level.DEBUG, "SIF process reply");
					Log.debug("SIF process reply");
					processMessage(message, responseHandlerList);
				}
			} catch (Exception e) {
				message.setException(e);
				handleError(message);
			}
		} finally {
			release(message);
		}
	}

	public Object setAttribute(Object key, Object value) {
		return attributes.setAttribute(key, value);
	}

	@Override
	public void setServiceContainerService(
			IServiceContainerService serviceContainerService) {
		this.serviceContainerService = serviceContainerService;
	}
}
