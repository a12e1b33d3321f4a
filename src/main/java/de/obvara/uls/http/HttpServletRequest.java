package de.obvara.uls.http;

import de.obvara.tools.http.common.HttpConstants;
import de.obvara.tools.http.common.HttpTools;
import de.obvara.tools.stream.StreamTools;
import de.obvara.uls.container.ULSAbstractMap;
import de.obvara.uls.container.ULSServletMap;
import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.http.util.CookieParser;
import de.obvara.uls.kernel.ULSEvent;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HttpServletRequest extends ULSServletRequest implements
		jakarta.servlet.http.HttpServletRequest {

	static final String COOKIE_JSESSIONID = "JSESSIONID";

	public static String HEADER_COOKIE = "Cookie";

	public static String HEADER_SET_COOKIE = "Set-Cookie";

	static final String PARAMETER_JSESSIONID = "jsessionid";

	private HttpRequestHeader header;

	private String pathInfo;

	private String servletPath;

	public HttpServletRequest(ULSEvent c) {
		super(c);
	}

	@Override
	public boolean authenticate(jakarta.servlet.http.HttpServletResponse response) throws IOException,
			ServletException {
		return false;
	}

	@Override
	public String changeSessionId() {
		return null;
	}

	@Override
	protected Map createParameters() {
		Map result = super.createParameters();
		String queryString = getQueryString();
		parseParameters(result, queryString, HttpConstants.CHARSET_DEFAULT);
		if (isAccessed()) {
			return result;
		}
		if (!getMethod().equals("POST")) {
			return result;
		}
		String contentType = getContentType();
		if ((contentType != null)
				&& contentType.startsWith("application/x-www-form-urlencoded")) {
			try (StringWriter w = new StringWriter()) {
				StreamTools.copy(getReader(), w);
				String entity = w.toString();
				String charset = HttpTools.getHeaderElementParam(contentType,
						"charset",
						HttpConstants.CHARSET_DEFAULT);
				parseParameters(result, entity, charset);
			} catch (IOException e) {
			}
			return result;
		}
		return result;
	}

	public String getArchiveFileName() {
		return "http.archive";
	}

	@Override
	public AsyncContext getAsyncContext() {
		return super.getAsyncContext();
	}

	/**
	 * Return the type of the authentication for this request
	 */
	@Override
	public String getAuthType() {
		return null;
	}

	/**
	 * Return the number of bytes in the content body of this request.
	 */
	@Override
	public int getContentLength() {
		return getIntHeader("content-length");
	}

	/**
	 * Returns the Content Type of the body of the request.
	 */
	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	/**
	 * Get the context path of the web application for this request.
	 * 
	 * @return
	 */
	@Override
	public String getContextPath() {
		return getServletContext().getPath();
	}

	/**
	 * Retrieve the cookies associated with the request
	 */
	@Override
	public Cookie[] getCookies() {
		List result = new ArrayList();
		Enumeration cookieHeadersEnum = getHeaders(HEADER_COOKIE);
		while (cookieHeadersEnum.hasMoreElements()) {
			String cookieHeader = (String) cookieHeadersEnum.nextElement();
			try {
				result.addAll(new CookieParser().parse(new StringReader(
						cookieHeader)));
			} catch (IOException e) {
			}
		}
		return (Cookie[]) result.toArray(new Cookie[result.size()]);
	}

	@Override
	public long getDateHeader(String name) {
		return -1L;
	}

	protected HttpRequestHeader getHeader() {
		return header;
	}

	/**
	 * Retrieve the value of a given request header for the servlet.
	 */
	public String getHeader(String headerFieldName) {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getFirstHeader(headerFieldName);
	}

	/**
	 * Enumerate the names of all headers available with the request.
	 */
	public Enumeration getHeaderNames() {
		if (getHeader() == null) {
			return Collections.emptyEnumeration();
		}
		return Collections.enumeration(getHeader().getHeaderNames());
	}

	/**
	 * Enumerate all header values for the given header name available with
	 * the request.
	 */
	@Override
	public Enumeration getHeaders(String name) {
		if (getHeader() == null) {
			return Collections.emptyEnumeration();
		}
		List headerList = getHeader().getHeaders(name);
		if (headerList == null) {
			headerList = new ArrayList();
		}
		return Collections.enumeration(headerList);
	}

	/**
	 * Retrieve the value of a given integer header for the servlet.
	 */
	public int getIntHeader(String headerFieldName) {
		String value = getHeader(headerFieldName);
		return (value == null) ? -1 : Integer.parseInt(value);
	}

	/**
	 * Returns the method used to send the request (POST, GET, etc).
	 */
	@Override
	public String getMethod() {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getMethod();
	}

	/**
	 * Not supported.
	 */
	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	/**
	 * Not supported.
	 */
	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	@Override
	public String getPathInfo() {
		return pathInfo;
	}

	/**
	 * Returns the real uri path.
	 */
	@Override
	public String getPathTranslated() {
		if (getPathInfo() == null) {
			return null;
		}
		return getServletConfig().getServletContext().getRealPath(getPathInfo());
	}

	/**
	 * Retrieve the protocol label used by the request.
	 */
	@Override
	public String getProtocol() {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getVersion();
	}

	/**
	 * Returns the query string of the request URL.
	 */
	@Override
	public String getQueryString() {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getUrl().getQuery();
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		String result = null;
		Cookie[] cookies = getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(COOKIE_JSESSIONID)) {
					result = cookies[i].getValue();
					break;
				}
			}
		}
		if (result == null) {
			String path = getRequestURI();
			int pm = path.indexOf(";");
			if ((pm > 0) && (path.length() > pm + 1)) {
				String ppString = path.substring(pm + 1);
				try {
					Map pathParameters = new PathParameterParser()
							.parse(new StringReader(ppString));
					result = (String) pathParameters.get(PARAMETER_JSESSIONID);
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns the path part of this request's URL.
	 */
	@Override
	public String getRequestURI() {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getUrl().getPath();
	}

	/**
	 * Returns the URL of this request from the scheme up to the path, without
	 * the query string.
	 */
	@Override
	public StringBuffer getRequestURL() {
		StringBuffer result = new StringBuffer();
		result.append(getScheme());
		result.append(":");
		result.append("//");
		result.append(getServerName());
		result.append(":");
		result.append(getServerPort());
		result.append(getRequestURI());
		return result;
	}

	/**
	 * The request scheme (http)
	 */
	@Override
	public String getScheme() {
		if (getHeader() == null) {
			return "";
		}
		return getHeader().getUrl().getProtocol();
	}

	/**
	 * Use the full requested resource as discriminator.
	 */
	public String getServletContextDiscriminator() {
		return getRequestURI();
	}

	/**
	 * Get the path of the servlet
	 */
	@Override
	public String getServletPath() {
		return servletPath;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	/**
	 * Not supported.
	 */
	@Override
	public void login(String userName, String password) throws ServletException {
	}

	/**
	 * Not supported.
	 */
	@Override
	public void logout() throws ServletException {
	}

	@Override
	public void prepare() throws IOException {
		super.prepare();
		// parse the http-header
		setHeader(prepareHeaderInformation());
	}

	/**
	 * Prepare the header information for this instance.
	 * 
	 * @throws IOException
	 */
	protected HttpRequestHeader prepareHeaderInformation() throws IOException {
		InputStream in = getRawInput();
		try {
			return HttpRequestHeader.parseHeader(in);
		} catch (HttpException e) {
			throw new IOException(e.getMessage());
		}
	}

	protected void setHeader(HttpRequestHeader newHeader) {
		header = newHeader;
	}

	protected void setPathInfo(String pPathInfo) {
		if ((pPathInfo == null) || (pPathInfo.length() == 0)) {
			pathInfo = null;
		} else {
			try {
				pathInfo = URLDecoder.decode(pPathInfo, getCharacterEncoding());
			} catch (UnsupportedEncodingException e) {
				pathInfo = URLDecoder.decode(pPathInfo);
			}
		}
	}

	/**
	 * Override the servlet map to configure the right servlet path and path info
	 */
	@Override
	protected void setServletMap(ULSServletMap map) {
		super.setServletMap(map);
		String localPath = getRequestURI().substring(getContextPath().length());
		if (map.isDefaultServlet()) {
			setServletPath(localPath);
			setPathInfo(null);
		} else if (map.isWildcardPath()) {
			setServletPath(map.getPathPart());
			setPathInfo(localPath.substring(getServletPath().length()));
		} else {
			setServletPath(localPath);
			setPathInfo(null);
		}
	}

	protected void setServletPath(String pServletPath) {
		if (pServletPath != null) {
			try {
				servletPath = URLDecoder.decode(pServletPath,
						getCharacterEncoding());
			} catch (UnsupportedEncodingException e) {
				servletPath = URLDecoder.decode(pServletPath);
			}
		} else {
			servletPath = null;
		}
	}

	@Override
	public String toString() {
		return super.toString() + " URI:'" + getRequestURI() + "'";
	}

	/**
	 * Check if this map should be triggered for this request.
	 * <p>
	 * The patterns <b>"/*"</b> and <b>"/"</b> always trigger.
	 * 
	 * @param map
	 * @return
	 */
	protected boolean triggersMap(ULSAbstractMap map) {
		if (map.getPattern().equals("/*") || map.getPattern().equals("/")) {
			return true;
		}
		String path = getRequestURI();
		if (map.isWildcardPath()) {
			// the path part matches whole segments only, a path parameter may follow it
			String prefix = getContextPath() + map.getPathPart();
			return path.startsWith(prefix) && (path.length() == prefix.length()
					|| "/;".indexOf(path.charAt(prefix.length())) >= 0);
		} else if (map.isWildcardExtension()) {
			return path.endsWith(map.getPathPart());
		} else {
			return path.equals(getContextPath() + map.getPathPart());
		}
	}

	/**
	 * Not supported.
	 */
	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass)
			throws IOException, ServletException {
		return null;
	}

	protected void writeHTTPHeader(OutputStream os) throws IOException {
	}

	/**
	 * Enter the String value into the Map for the given attribute name.
	 * 
	 * The difference between this method and Map.put is the handling of
	 * multiple values. If such values exists for the given param, they are
	 * transferred into a List in the map.
	 * 
	 * @param map
	 * @param name
	 * @param value
	 */
	public static void addMapEntry(Map map, String name, String value) {
		Object oldValue = map.get(name);
		Object newValue = oldValue;
		if (oldValue == null) {
			newValue = value;
		} else if (oldValue instanceof List) {
			((List) oldValue).add(value);
		} else {
			newValue = new ArrayList();
			((List) newValue).add(oldValue);
			((List) newValue).add(value);
		}
		map.put(name, newValue);
	}

	/**
	 * Parse a request parameter string.
	 * 
	 * @param map
	 *            Map to add parsed parameters to
	 * @param query
	 *            Query string to be parsed
	 * @param encoding
	 *            Character encoding to be used
	 * 
	 * @return the populated map
	 * 
	 * @see jakarta.servlet.http.HttpServletRequest#getParameterMap()
	 */
	public static Map parseParameters(Map map, String query, String encoding) {
		if (query == null) {
			return map;
		}
		StringTokenizer tokenizer = new StringTokenizer(query, "&", false);
		while (tokenizer.hasMoreTokens()) {
			String name = null;
			String value = "";
			String token = tokenizer.nextToken();
			int i = token.indexOf('=');

			try {
				if (i < 0) {
					name = URLDecoder.decode(token, encoding);
				} else {
					name = URLDecoder.decode(token.substring(0, i++), encoding);
					if (i < token.length()) {
						value = URLDecoder.decode(token.substring(i), encoding);
					}
				}
			} catch (Exception e) {
				// an entry that cannot be decoded is skipped
				continue;
			}
			addMapEntry(map, name, value);
		}
		return map;
	}

}
