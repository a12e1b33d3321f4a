package de.obvara.uls.container;

import de.obvara.servlet.common.ServletRequestAttributesResolver;
import de.obvara.servlet.common.ServletRequestParamsResolver;
import de.obvara.servlet.common.ServletRequestResolver;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSRequest;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class to support generic servlet requests
 */
public abstract class ULSServletRequest extends ULSRequest implements
		ServletRequest {

	/**
	 * Object to store attributes
	 */
	private Map attributes;

	/**
	 * The encoding used to transform bytes to characters
	 */
	private String characterEncoding;

	/**
	 * The input stream created
	 */
	private ServletInputStream input;

	/**
	 * Object to store parameters
	 */
	private Map parameters;

	/**
	 * The reader created
	 */
	private BufferedReader reader;

	/**
	 * The response instance related to this request cycle
	 */
	private ULSServletResponse response;

	/**
	 * The servlet config of the servlet called to generate the result
	 */
	private ULSServletConfig servletConfig;

	/**
	 * The servlet context this request runs in
	 */
	private ULSServletContext servletContext;

	/**
	 * The session currently bound to this request.
	 */
	private ULSSession session;

	/**
	 * Construct a new instance of the request
	 */
	public ULSServletRequest(ULSEvent event) {
		super(event);
	}

	/**
	 * Method that allows subclasses to generate an appropriate input stream
	 *
	 * @return
	 * @throws IOException
	 */
	protected ServletInputStream createInputStream() throws IOException {
		return new ULSServletInputStreamWrapper(getRawInput(), this);
	}

	/**
	 * Method that allows subclasses to generate an appropriate reader
	 *
	 * @return
	 * @throws IOException
	 */
	protected BufferedReader createReader() throws IOException {
		return new BufferedReader(new InputStreamReader(createInputStream(),
				getCharacterEncoding()));
	}

	@Override
	public Object createRequestAttributesResolver() {
		return new ServletRequestAttributesResolver(this);
	}

	@Override
	public IStringEvaluator createRequestParamsResolver() {
		return new ServletRequestParamsResolver(this);
	}

	@Override
	public Object createRequestResolver() {
		return new ServletRequestResolver(this);
	}

	public String getArchiveFileName() {
		return "archive";
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		// The attribute map is created only by setAttribute, so reads before that see no
		// attributes.
		if (attributes == null) {
			return null;
		}
		return attributes.get(name);
	}

	@Override
	public Enumeration getAttributeNames() {
		if (attributes == null) {
			return Collections.emptyEnumeration();
		}
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String getCharacterEncoding() {
		if (characterEncoding == null) {
			// Without an explicit encoding, the file.encoding system property is used and cached.
			// A later setCharacterEncoding does not affect a reader that already exists.
			characterEncoding = System.getProperty("file.encoding");
		}
		return characterEncoding;
	}

	@Override
	public int getContentLength() {
		// -1 tells servlets that the content length is unknown.
		return -1;
	}

	@Override
	public long getContentLengthLong() {
		return -1;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Stream and reader exclude each other. Whichever is requested first is created once and
		// returned on every later call.
		if (reader != null) {
			throw new IllegalStateException("reader already requested");
		}
		if (input == null) {
			input = createInputStream();
		}
		return input;
	}

	@Override
	public String getLocalAddr() {
		return null;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public Enumeration getLocales() {
		return Collections.enumeration(Collections.singleton(getLocale()));
	}

	@Override
	public String getLocalName() {
		return null;
	}

	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public String getParameter(String name) {
		// A parameter value is either a single object or a List. A List must hold at least one
		// element, because only the first is returned.
		Object result = getParameters().get(name);
		if (result == null) {
			return null;
		} else if (result instanceof List) {
			result = ((List) result).get(0);
			if (result == null) {
				return null;
			}
		}
		return result.toString();
	}

	@Override
	public Map getParameterMap() {
		return getParameters();
	}

	@Override
	public Enumeration getParameterNames() {
		return Collections.enumeration(getParameters().keySet());
	}

	/**
	 * Parameters are created on first access and cached for the rest of the request.
	 */
	protected Map getParameters() {
		if (this.parameters == null) {
			this.parameters = createParameters();
		}
		return this.parameters;
	}

	@Override
	public String[] getParameterValues(String name) {
		Object result = getParameters().get(name);
		if (result == null) {
			return null;
		}
		if (result instanceof List<?>) {
			List<String> list = (List<String>) result;
			String[] rc = new String[list.size()];
			rc = list.toArray(rc);
			return rc;
		}
		return new String[] { result.toString() };
	}

	@Override
	public String getProtocol() {
		return "";
	}

	public String getProtocolRequestId() {
		return null;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (input != null) {
			throw new IllegalStateException(
					"servlet input stream already requested");
		}
		if (reader == null) {
			reader = createReader();
		}
		return reader;
	}

	@Override
	public String getRemoteAddr() {
		return getEvent().getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return getEvent().getRemoteHost();
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String pathName) {
		return null;
	}

	/**
	 * @return The session id being requested
	 */
	protected String getRequestedSessionId() {
		return null;
	}

	public String getRequestId() {
		return null;
	}

	/**
	 * @return the response
	 */
	protected ULSServletResponse getResponse() {
		return response;
	}

	@Override
	public String getScheme() {
		return "";
	}

	@Override
	public String getServerName() {
		return getEvent().getServerName();
	}

	@Override
	public int getServerPort() {
		return getEvent().getServerPort();
	}

	public ULSServletConfig getServletConfig() {
		return servletConfig;
	}

	public ServletConnection getServletConnection() {
		return null;
	}

	@Override
	public ULSServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * @return A discriminator for the servlet context
	 */
	public abstract String getServletContextDiscriminator();

	public HttpSession getSession() {
		return getSession(true);
	}

	public synchronized HttpSession getSession(boolean create) {
		// a sessions lifetime never exceeds the lifetime of a request. Don't
		// create sessions for requests disposed already.
		//
		if ((session == null) && !getEvent().isDone()) {
			session = getServletContext().lookupSession(
					getRequestedSessionId());
			// Lookup and creation use the same requested id, so a missing session is created under
			// that id, if there is one.
			if (session == null && create) {
				session = getServletContext().createSession(
						getRequestedSessionId());
			}
			if (session != null) {
				// An active session is never reported as expired; terminate() clears the flag.
				session.setActive(true);
			}
		}
		return session;
	}

	/**
	 * Return true when this request has been accessed (by input stream or
	 * reader)
	 *
	 * @return
	 */
	protected boolean isAccessed() {
		// True once either the stream or the reader was handed out, even if nothing has been read.
		return (this.input != null) || (this.reader != null);
	}

	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	public boolean isSecure() {
		return false;
	}

	@Override
	public void removeAttribute(String name) {
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap();
		}
		attributes.put(name, value);
	}

	@Override
	public void setCharacterEncoding(String newCharacterEncoding) {
		characterEncoding = newCharacterEncoding;
	}

	/**
	 * @param response
	 *            the response instance to set
	 */
	protected void setResponse(ULSServletResponse response) {
		this.response = response;
	}

	/**
	 * Set the servlet wrapper.
	 *
	 * @param newWrapper
	 */
	protected void setServletConfig(ULSServletConfig newWrapper) {
		this.servletConfig = newWrapper;
	}

	/**
	 * Set the servlet context.
	 *
	 * @param servletContext
	 *            the servletContext to set
	 */
	protected void setServletContext(ULSServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Server side API. Tell the request execution process that this request is
	 * mapped into a generated result by means of the given servlet map. The
	 * servlet config of the map is taken over, as well as its source encoding
	 * if one is defined.
	 *
	 * <br/>
	 * <em> This API is called from the core. Clients must not call this method.
	 * </em>
	 *
	 * @param map
	 */
	protected void setServletMap(ULSServletMap map) {
		ULSServletConfig config = map.getServletConfig();
		setServletConfig(config);
		// The config's source encoding replaces the current one only when it is defined. Otherwise
		// the encoding set earlier, or the default, stays in place.
		if (config.getSourceEncoding() != null) {
			setCharacterEncoding(config.getSourceEncoding());
		}
	}

	public AsyncContext startAsync() throws IllegalStateException {
		return null;
	}

	public AsyncContext startAsync(ServletRequest servletRequest,
			ServletResponse servletResponse) throws IllegalStateException {
		return null;
	}

	/**
	 * Close all internal streams and release the session
	 */
	@Override
	protected void terminate() {
		// Close failures are ignored so that the session release and super.terminate() always run.
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception ex) {
				// do nothing
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception ex) {
				// do nothing
			}
		}
		if (session != null) {
			// The session is touched before it is marked inactive, so its expiration counts from
			// the end of this request.
			session.touch();
			session.setActive(false);
		}
		super.terminate();
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Request "); //$NON-NLS-1$
		b.append("server:'"); //$NON-NLS-1$
		b.append(getServerName());
		b.append("' port:'"); //$NON-NLS-1$
		b.append(getServerPort());
		b.append("' protocol:'"); //$NON-NLS-1$
		b.append(getProtocol());
		b.append("'"); //$NON-NLS-1$
		return b.toString();
	}

	/**
	 * Tell the framework if this request triggers the given map.
	 *
	 * @param map
	 * @return
	 */
	protected abstract boolean triggersMap(ULSAbstractMap map);

	/**
	 * Write out an HTTP header for this request.
	 *
	 * See ULS specification.
	 *
	 * @throws IOException
	 */
	protected void writeHTTPHeader(OutputStream os) throws IOException {
		if (os == null) {
			return;
		}
		// The request line is followed by two StringTools.LS, giving an empty line that ends the
		// header.
		os.write("POST * HTTP/1.0".getBytes());
		os.write(StringTools.LS.getBytes());
		os.write(StringTools.LS.getBytes());
	}

	/**
	 * Write out the ULS specific header for an uls message response call
	 *
	 * <br/>
	 * See ULS specification.
	 *
	 * @param os
	 *            The output stream to use
	 *
	 * @throws IOException
	 */
	protected void writeULSHeader(OutputStream os) throws IOException {
		if (os == null) {
			return;
		}
		os.write("%ULS-2.7".getBytes());
		os.write(StringTools.LS.getBytes());
		os.write("%servletwrapper ".getBytes());
		// Without a servlet config, the %servletwrapper and %servletclass lines are still written,
		// with an empty value.
		if (getServletConfig() != null) {
			os.write(getServletConfig().getClass().getName().getBytes());
		}
		os.write(StringTools.LS.getBytes());
		os.write("%servletclass ".getBytes());
		if (getServletConfig() != null) {
			os.write(getServletConfig().getServlet().getClass().getName()
					.getBytes());
		}
		os.write(StringTools.LS.getBytes());
	}
}
