/*
 * Represents one web application rooted at a document directory: it reads WEB-INF/web.xml into
 * context parameters, servlet and filter configurations and their mappings, then starts them and
 * routes requests. create normalises the context path. start loads and applies the descriptor,
 * prepares the temp and archive directories and starts every servlet and filter config, and stop
 * undoes this. dispatch picks the best servlet map for a request, links matching pattern filters
 * in front of that servlet's own filter chain and runs the chain under the context's class loader.
 * Attributes are guarded by the instance lock, and sessions are created and looked up through one
 * registry owned by the context.
 */
package de.obvara.uls.container;

import de.obvara.tools.collection.MapTools;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.ExpirationPredicate;
import de.obvara.tools.component.ExpireTimeout;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.dom.DOMTools;
import de.obvara.tools.dom.ElementElementAdapter;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.stream.StreamTools;
import de.obvara.tools.string.Converter;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.CPropertyNames;

import jakarta.activation.FileTypeMap;
import jakarta.activation.MimetypesFileTypeMap;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.descriptor.JspConfigDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ULSServletContext implements ServletContext, IStartStop, CPropertyNames,
		IElementConfigurable {

	/**
	 * Create a new servlet context.
	 * 
	 * @param container
	 *            The {@link ULSServletContainer} the context is registered with.
	 * @param docBase
	 *            The root directory of the context.
	 * @param path
	 *            The context path; if null, the name of the root directory is used. A leading '/'
	 *            is added if missing, and "/" is mapped to the empty (root) path.
	 * @return The new servlet context.
	 */
	public static ULSServletContext create(ULSServletContainer container, File docBase, String path) {
		// Worked cases: null with docBase "shop" gives "/shop", "app" gives "/app", "/app" stays
		// as it is, and "/" or "" both end up as the empty root path.
		if (path == null) {
			path = docBase.getName();
		}
		// The empty path is excluded here so that the root context does not become "/", which the
		// next check would turn back into "".
		if ((!path.equals("")) && !path.startsWith("/")) {
			path = "/" + path;
		}
		if (path.equals("/")) {
			path = "";
		}
		return new ULSServletContext(container, docBase, path);
	}

	private static final String KEY_FILTER_MAPPING = "filter-mapping";

	public static final String KEY_FILTER = "filter";

	public static final String KEY_SERVLET_MAPPING = "servlet-mapping";

	public static final String KEY_SERVLET = "servlet";

	public static final String KEY_PARAM_VALUE = "param-value";

	public static final String KEY_PARAM_NAME = "param-name";

	public static final String KEY_CONTEXT_PARAM = "context-param";

	public static final String KEY_DISPLAY_NAME = "display-name";

	/**
	 * Attribute name under which start publishes the temp directory as a File.
	 */
	public static final String ATTRIBUTE_TEMPDIR = "jakarta.servlet.context.tempdir";

	private static final String META_WEB_XML = "web.xml";

	public static final String META_DIR = "WEB-INF";

	/**
	 * A null value makes setTempDir fall back to the JVM's java.io.tmpdir directory.
	 */
	public static final String DEFAULT_TEMPDIR = null;

	private static Logger Log = LoggerFactory.getLogger(ULSServletContext.class);

	/**
	 * Resolved against the container's working directory; null means no archive directory, which
	 * turns isArchiveDumpOn off.
	 */
	private File archiveDir;

	private final File docBase;

	/**
	 * Never null after construction, because setTempDir falls back to java.io.tmpdir for an empty
	 * value.
	 */
	private File tempDir;

	/**
	 * The filter mappings of this {@link ULSServletContext}
	 */
	private final List filterMaps = new ArrayList();

	/**
	 * Set to true only at the end of a start that succeeds, and cleared first thing in stop.
	 */
	private boolean started = false;

	/**
	 * When null, dispatch keeps the caller's thread context class loader.
	 */
	private ClassLoader classLoader;

	/**
	 * Lazily built subset of filterMaps; stays null until the first call to getPatternFilterMaps.
	 */
	private List patternFilterMaps;

	private final List servletMaps = new ArrayList();

	/**
	 * Reached only through the synchronized attribute methods, so the plain HashMap is used under
	 * the instance lock.
	 */
	private final Map attributes = new HashMap();

	private final Map filterConfigs = new HashMap();

	/**
	 * Filled by configure from context-param elements; duplicate names keep the last value.
	 */
	private final Map initParameters = new HashMap();

	/**
	 * Keyed by servlet name, which is how ULSServletMap.configure finds the servlet a mapping
	 * refers to; a second config with the same name replaces the first.
	 */
	private final Map servletConfigs = new HashMap();

	private final String path;

	private final ULSServletContainer container;

	private String displayName;

	/**
	 * Zero, the default, disables archive dumping even when an archive directory is set.
	 */
	private int archiveCount;

	/**
	 * Replaced in the constructor by a map read from the container's mime.types file when that
	 * file exists.
	 */
	private FileTypeMap mimeTypesMap = MimetypesFileTypeMap.getDefaultFileTypeMap();

	private IElement deploymentDescriptor;

	/**
	 * Owned by this context and started and stopped together with it in start and stop.
	 */
	private final ULSSessionRegistry sessionRegistry = new ULSSessionRegistry();

	/**
	 * Template for new sessions: 5 * 60 * 1000 = 300000, five minutes in milliseconds.
	 * createSession gives each session its own copy.
	 */
	private ExpirationPredicate sessionExpiration = new ExpireTimeout(5 * 60 * 1000L);

	/**
	 * Called through create, which has already normalised the path; the null fallback here covers
	 * subclasses that call it directly.
	 */
	protected ULSServletContext(ULSServletContainer paramContainer, File homeDir,
			String paramPath) {
		super();
		// container must be assigned before setArchiveDir runs below, because a non-empty archive
		// value is resolved against container.getWorkingDir().
		container = paramContainer;
		docBase = homeDir;
		if (paramPath == null) {
			path = homeDir.getName();
		} else {
			path = paramPath;
		}
		// Null makes the temp directory java.io.tmpdir until checkInitParameters applies a TempDir
		// parameter.
		setTempDir(DEFAULT_TEMPDIR);
		// The default archive directory is "recent" under the container's working directory, but
		// archiving stays off until RecentCount is set to a nonzero value.
		setArchiveDir("recent");
		File mimeTypesFile = new File(paramContainer.getWorkingDir(), "mime.types");
		if (mimeTypesFile.exists()) {
			try {
				mimeTypesMap = new MimetypesFileTypeMap(mimeTypesFile.getAbsolutePath());
				Log.debug("Mime types from file \"mime.types\" loaded");
			} catch (IOException ex) {
				Log.warn("Couldn't read file \"mime.types\". Additional mime types not available.");
			}
		}
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName,
			Class<? extends Filter> filterClass) {
		// TODO implement
		return null;
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		// TODO implement
		return null;
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, String filterClassName) {
		// TODO implement
		return null;
	}

	/**
	 * Registering a config under a name already present replaces the earlier one.
	 */
	public void addFilterConfig(ULSFilterConfig config) {
		filterConfigs.put(config.getFilterName(), config);
	}

	public void addFilterMap(ULSFilterMap map) {
		filterMaps.add(map);
		// The map's filter config is also registered by name, so a filter reached only through a
		// mapping is still started and stopped with the context.
		addFilterConfig(map.getFilterConfig());
	}

	@Override
	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		// TODO implement
		return null;
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		// TODO implement
	}

	@Override
	public void addListener(String listenerClassName) {
		// TODO implement
	}

	@Override
	public <T extends EventListener> void addListener(T listener) {
		// TODO implement
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName,
			Class<? extends Servlet> servletClass) {
		// TODO implement
		return null;
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		// TODO implement
		return null;
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, String servletClassName) {
		// TODO implement
		return null;
	}

	public void addServletConfig(ULSServletConfig servletConfig) {
		servletConfigs.put(servletConfig.getServletName(), servletConfig);
	}

	public void addServletMap(ULSServletMap map) {
		servletMaps.add(map);
		// The servlet config is registered again under its name. When configure has already added
		// it this replaces the entry with the same object.
		addServletConfig(map.getServletConfig());
	}

	/**
	 * Turns the context parameters TempDir, RecentDir and RecentCount into directory and count
	 * settings. A missing RecentDir means "recent", and a missing or unparsable RecentCount falls
	 * back to 0, which leaves archiving off.
	 */
	protected void checkInitParameters() {
		String value = null;
		int intValue = 0;
		Map parameters = initParameters;
		value = MapTools.get(parameters, "TempDir", DEFAULT_TEMPDIR);
		setTempDir(value);
		value = MapTools.get(parameters, "RecentDir", "recent");
		setArchiveDir(value);
		intValue = Converter.asInteger((String) parameters.get("RecentCount"), 0);
		setArchiveCount(intValue);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		// Context parameters are read before servlets and filters and applied at once through
		// checkInitParameters, so the temp and archive settings are in place before start checks
		// those directories.
		setDisplayName(element.elementText(KEY_DISPLAY_NAME));
		Iterator<IElement> contextElements = element.elementIterator(KEY_CONTEXT_PARAM);
		while (contextElements.hasNext()) {
			IElement contextElement = contextElements.next();
			String name = contextElement.elementText(KEY_PARAM_NAME);
			String value = contextElement.elementText(KEY_PARAM_VALUE);
			setInitParameter(name, value);
		}
		checkInitParameters();
		// Servlets must be registered before the servlet-mapping loop, because each
		// ULSServletMap.configure looks its servlet up by name and throws ConfigurationException
		// if it is absent.
		Iterator<IElement> servletElements = element.elementIterator(KEY_SERVLET);
		while (servletElements.hasNext()) {
			IElement servletElement = servletElements.next();
			ULSServletConfig config = createServletConfig();
			config.configure(servletElement);
			addServletConfig(config);
		}
		Iterator<IElement> servletMappingElements = element.elementIterator(KEY_SERVLET_MAPPING);
		while (servletMappingElements.hasNext()) {
			IElement servletMappingElement = servletMappingElements.next();
			ULSServletMap map = createServletMap();
			map.configure(servletMappingElement);
			addServletMap(map);
		}
		// Filter configs are registered before the filter-mapping elements are read, matching the
		// servlet order above.
		Iterator<IElement> filterElements = element.elementIterator(KEY_FILTER);
		while (filterElements.hasNext()) {
			IElement filterElement = filterElements.next();
			ULSFilterConfig config = createFilterConfig();
			config.configure(filterElement);
			addFilterConfig(config);
		}
		Iterator<IElement> filterMappingElements = element.elementIterator(KEY_FILTER_MAPPING);
		while (filterMappingElements.hasNext()) {
			IElement filterMappingElement = filterMappingElements.next();
			ULSFilterMap map = createFilterMap();
			map.configure(filterMappingElement);
			addFilterMap(map);
		}
	}

	@Override
	public <T extends Filter> T createFilter(Class<T> filterClass) throws ServletException {
		// TODO implement
		return null;
	}

	public ULSFilterConfig createFilterConfig() {
		return new ULSFilterConfig(this);
	}

	public ULSFilterMap createFilterMap() {
		return new ULSFilterMap(this);
	}

	@Override
	public <T extends EventListener> T createListener(Class<T> listenerClass)
			throws ServletException {
		// TODO implement
		return null;
	}

	@Override
	public <T extends Servlet> T createServlet(Class<T> servletClass) throws ServletException {
		// TODO implement
		return null;
	}

	public ULSServletConfig createServletConfig() {
		return new ULSServletConfig(this);
	}

	public ULSServletMap createServletMap() {
		return new ULSServletMap(this);
	}

	/**
	 * An empty or null id gets a fresh random UUID. A given id is used as it is, and the registry
	 * decides what happens to duplicates.
	 */
	public ULSSession createSession(String id) {
		if (StringTools.isEmpty(id)) {
			id = createSessionId();
		}
		ULSSession session = new ULSSession(this, getSessionRegistry(), id);
		// Each session gets a copy of the template predicate, so one session's expiration state
		// does not affect the others.
		session.setExpiration(getSessionExpiration().copy());
		// Registered before returning, so lookupSession can find the session as soon as create
		// returns.
		getSessionRegistry().registerSession(session);
		return session;
	}

	protected String createSessionId() {
		return UUID.randomUUID().toString();
	}

	@Override
	public void declareRoles(String... roleNames) {
		// TODO implement
	}

	/**
	 * Routes one request: binds request and response to this context, picks the servlet map,
	 * builds the filter chain and runs it.
	 */
	protected void dispatch(ULSServletRequest request, ULSServletResponse response)
			throws ServletException, IOException, ULSException {
		// The request must know its context before doSelectServlet, because it is the request that
		// decides whether each map is triggered.
		request.setServletContext(this);
		response.setServletContext(this);

		// look for the most prioritized servlet to serve our request
		ULSServletMap resultMap = doSelectServlet(request);

		// if no servlet is found to serve the request, respond with 404
		if (resultMap == null) {
			// Signals the 404 status through ULSException instead of writing a response here.
			String message = "No servlet mapping found for: " + request.toString();
			throw new ULSException(message, 404);
		}

		// fetch target servlet
		ULSServletConfig config = resultMap.getServletConfig();

		// update servlet mapping
		request.setServletMap(resultMap);

		// assemble filter chain in front of selected servlet
		ULSFilterChain head = doSelectFilterChain(request, config);

		// save current class loader and set servlet context class loader
		ClassLoader tempClassLoader = Thread.currentThread().getContextClassLoader();
		// The caller's loader is saved first and put back in finally, so the thread leaves
		// dispatch with its original loader even when the chain throws.
		if (getClassLoader() != null) {
			Thread.currentThread().setContextClassLoader(getClassLoader());
		}

		// now finally fly over filter chain (last in chain is servlet)
		try {
			// The last link of the chain is the selected servlet, so this one call runs all
			// matching filters and then the servlet.
			head.doFilter(request, response);
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			// Anything other than IOException or ServletException, including runtime exceptions
			// and errors, reaches the caller wrapped in a ServletException.
			throw new ServletException("unexpected exception", e);
		} finally {
			// reinstate class loader
			Thread.currentThread().setContextClassLoader(tempClassLoader);
		}
	}

	/**
	 * The servlet's own chain from config.getFilterChain() is always the last part. With no
	 * matching pattern filter it is returned as it is.
	 */
	protected ULSFilterChain doSelectFilterChain(ULSServletRequest request, ULSServletConfig config) {
		// each matching pattern filter is linked in front of the servlet's own chain
		ULSFilterChain local = config.getFilterChain();
		ULSFilterChain head = local;
		ULSFilterChain tail = null;
		for (Iterator i = getPatternFilterMaps().iterator(); i.hasNext();) {
			ULSFilterMap map = (ULSFilterMap) i.next();
			if (request.triggersMap(map)) {
				ULSFilterChain nextChain = new ULSFilterChain(map.getFilterConfig());
				// head still equal to local means no pattern filter has matched yet, so the first
				// match becomes the new head.
				if (head == local) {
					head = nextChain;
				} else {
					tail.setNext(nextChain);
				}
				tail = nextChain;
				// The newest link always points at the servlet's chain. Example: when maps A and B
				// match, the result is A -> B -> local, in the order of getPatternFilterMaps.
				tail.setNext(local);
			}
		}
		return head;
	}

	protected ULSServletMap doSelectServlet(ULSServletRequest request) {
		// the matching servlet map with the highest priority wins; on equal priority the first one
		ULSServletMap resultMap = null;
		for (Iterator i = getServletMaps().iterator(); i.hasNext();) {
			ULSServletMap map = (ULSServletMap) i.next();
			if (request.triggersMap(map)) {
				if (resultMap == null) {
					// very first hit
					resultMap = map;
				} else {
					if (map.getPriority() > resultMap.getPriority()) {
						// better match found
						resultMap = map;
					}
				}
			}
		}
		// Null when no map matches, which dispatch turns into a 404.
		return resultMap;
	}

	public int getArchiveCount() {
		return archiveCount;
	}

	public File getArchiveDir() {
		return archiveDir;
	}

	@Override
	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public synchronized Enumeration getAttributeNames() {
		// The names are copied while the lock is held, so later setAttribute or removeAttribute
		// calls do not change an enumeration already handed out.
		return Collections.enumeration(new ArrayList(attributes.keySet()));
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	protected ULSServletContainer getContainer() {
		return container;
	}

	@Override
	public ServletContext getContext(String requestPath) {
		// Lookup by path is left to the container, so the result may be a different context.
		return getContainer().getServletContext(requestPath);
	}

	@Override
	public String getContextPath() {
		// TODO implement
		return null;
	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		// TODO implement
		return null;
	}

	public IElement getDeploymentDescriptor() {
		return deploymentDescriptor;
	}

	protected String getDisplayName() {
		return displayName;
	}

	public File getDocBase() {
		return docBase;
	}

	@Override
	public int getEffectiveMajorVersion() {
		// TODO implement
		return 0;
	}

	@Override
	public int getEffectiveMinorVersion() {
		// TODO implement
		return 0;
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		// TODO implement
		return null;
	}

	public ULSFilterConfig getFilterConfig(String name) {
		return (ULSFilterConfig) getFilterConfigs().get(name);
	}

	protected Map getFilterConfigs() {
		return filterConfigs;
	}

	public List getFilterMaps() {
		return filterMaps;
	}

	@Override
	public FilterRegistration getFilterRegistration(String filterName) {
		// TODO implement
		return null;
	}

	@Override
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		// TODO implement
		return null;
	}

	@Override
	public String getInitParameter(String key) {
		return (String) initParameters.get(key);
	}

	@Override
	public Enumeration getInitParameterNames() {
		// Enumerates the live key set without copying it.
		return Collections.enumeration(initParameters.keySet());
	}

	@Override
	public JspConfigDescriptor getJspConfigDescriptor() {
		// TODO implement
		return null;
	}

	@Override
	public int getMajorVersion() {
		// Together with getMinorVersion this reports version 2.1.
		return 2;
	}

	@Override
	public String getMimeType(String name) {
		// Uses the default file type map or the one built from mime.types in the constructor.
		return mimeTypesMap.getContentType(name);
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		// TODO implement
		return null;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Built once, on the first call, from the filter maps that exist at that moment. Filter maps
	 * added later are not in the cached list. Synchronized, so no caller sees a partly built list.
	 */
	public synchronized List getPatternFilterMaps() {
		if (patternFilterMaps == null) {
			patternFilterMaps = new ArrayList();
			for (Iterator it = getFilterMaps().iterator(); it.hasNext();) {
				ULSFilterMap map = (ULSFilterMap) it.next();
				if (map.isPatternMap()) {
					patternFilterMaps.add(map);
				}
			}
		}
		return patternFilterMaps;
	}

	@Override
	public String getRealPath(String localPath) {
		// Both "/img/a.png" and "img/a.png" become "./img/a.png", which is then resolved under
		// docBase.
		if (localPath == null) {
			return null;
		}
		if (!localPath.startsWith("/")) {
			localPath = "." + "/" + localPath;
		} else {
			localPath = "." + localPath;
		}
		return FileTools.resolvePath(getDocBase(), localPath).getAbsolutePath();
	}

	@Override
	public String getRequestCharacterEncoding() {
		// TODO implement
		return null;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// TODO implement
		return null;
	}

	@Override
	public URL getResource(String path) {
		// TODO implement
		return null;
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		// TODO implement
		return null;
	}

	@Override
	public Set getResourcePaths(String path) {
		// TODO implement
		return null;
	}

	@Override
	public String getResponseCharacterEncoding() {
		// TODO implement
		return null;
	}

	@Override
	public String getServerInfo() {
		return getContainer().getServerInfo();
	}

	public ULSServletConfig getServletConfig(String name) {
		return (ULSServletConfig) getServletConfigs().get(name);
	}

	protected Map getServletConfigs() {
		return servletConfigs;
	}

	@Override
	public String getServletContextName() {
		return displayName; // same as getDisplayName()
	}

	public List getServletMaps() {
		return servletMaps;
	}

	@Override
	public ServletRegistration getServletRegistration(String servletName) {
		// TODO implement
		return null;
	}

	@Override
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		// TODO implement
		return null;
	}

	@Override
	public SessionCookieConfig getSessionCookieConfig() {
		// TODO implement
		return null;
	}

	public ExpirationPredicate getSessionExpiration() {
		return sessionExpiration;
	}

	public ULSSessionRegistry getSessionRegistry() {
		return sessionRegistry;
	}

	@Override
	public int getSessionTimeout() {
		// TODO implement
		return 0;
	}

	public File getTempDir() {
		return tempDir;
	}

	@Override
	public String getVirtualServerName() {
		// TODO implement
		return null;
	}

	/**
	 * True only when an archive directory is set and the count is nonzero.
	 */
	public boolean isArchiveDumpOn() {
		if ((getArchiveDir() == null) || (getArchiveCount() == 0)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * A context counts as valid only if docBase/WEB-INF/web.xml exists.
	 */
	public boolean isValidServletContext() {
		if (docBase == null) {
			return false;
		}
		File metaDir = new File(docBase, META_DIR);
		File webXmlFile = new File(metaDir, META_WEB_XML);
		if (!webXmlFile.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Reads docBase/WEB-INF/web.xml and stores its root element, wrapped as an IElement, as the
	 * deployment descriptor.
	 */
	protected void loadDeploymentDescriptor() {
		File metaDir = new File(docBase, META_DIR);
		File webXmlFile = new File(metaDir, META_WEB_XML);
		// A missing web.xml is not an error: the descriptor stays null and start skips configure.
		if (!webXmlFile.exists()) {
			return;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(webXmlFile);
			Document result = DOMTools.parseDocument(is, false);
			Element element = result.getDocumentElement();
			IElement wrapped = new ElementElementAdapter(element, false, null);
			setDeploymentDescriptor(wrapped);
		} catch (Exception e) {
			// Read and parse failures leave as an unchecked ULSRuntimeException, so start needs no
			// checked exception.
			throw new ULSRuntimeException(e);
		} finally {
			// Runs on every path, including parse failures, so the file stream is always closed.
			StreamTools.close(is);
		}
	}

	@Override
	public void log(String message) {
		Log.info(message);
	}

	@Override
	public void log(String message, Throwable t) {
		Log.error(message, t);
	}

	public ULSSession lookupSession(String id) {
		return getSessionRegistry().lookupSession(id);
	}

	@Override
	public synchronized void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void setArchiveCount(int newArchiveCount) {
		archiveCount = newArchiveCount;
	}

	/**
	 * An empty value disables archiving. Otherwise the path is resolved against the container's
	 * working directory, not docBase.
	 */
	public void setArchiveDir(String value) {
		if (StringTools.isEmpty(value)) {
			archiveDir = null;
		} else {
			File parent = container.getWorkingDir();
			archiveDir = FileTools.resolvePath(parent, value);
		}
	}

	@Override
	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	protected void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setDeploymentDescriptor(IElement deploymentDescriptor) {
		this.deploymentDescriptor = deploymentDescriptor;
	}

	public void setDisplayName(String paramDisplayName) {
		displayName = paramDisplayName;
	}

	/**
	 * Always reports success and overwrites any existing value with the same name.
	 */
	public boolean setInitParameter(String name, String value) {
		initParameters.put(name, value);
		return true;
	}

	@Override
	public void setRequestCharacterEncoding(String encoding) {
		// TODO implement
	}

	@Override
	public void setResponseCharacterEncoding(String encoding) {
		// TODO implement
	}

	public void setSessionExpiration(ExpirationPredicate sessionExpiration) {
		this.sessionExpiration = sessionExpiration;
	}

	@Override
	public void setSessionTimeout(int sessionTimeout) {
		// TODO implement
	}

	@Override
	public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
		// TODO implement
	}

	/**
	 * An empty value falls back to java.io.tmpdir, and any other value is resolved against the
	 * container's working directory.
	 */
	public void setTempDir(String value) {
		if (StringTools.isEmpty(value)) {
			tempDir = new File(System.getProperty("java.io.tmpdir"));
		} else {
			File parent = container.getWorkingDir();
			tempDir = FileTools.resolvePath(parent, value);
		}
	}

	/**
	 * Order matters here: configure must run before the directory checks, because context
	 * parameters can change the temp and archive directories.
	 */
	@Override
	public void start() {
		// A descriptor set earlier through setDeploymentDescriptor is used in place of reading
		// web.xml.
		if (getDeploymentDescriptor() == null) {
			loadDeploymentDescriptor();
		}
		// The session registry is started before configuration, so it is running even if configure
		// then throws.
		getSessionRegistry().start();
		if (getDeploymentDescriptor() != null) {
			try {
				configure(getDeploymentDescriptor());
			} catch (ConfigurationException e) {
				throw new ULSRuntimeException(e);
			}
		}
		try {
			// A temp directory that fails the check aborts start with a ULSRuntimeException, and
			// started stays false.
			FileTools.checkDirectory(getTempDir(), true, true, true);
		} catch (IOException e) {
			throw new ULSRuntimeException(e);
		}
		// Published after the check, so servlets read a directory that has already been checked.
		setAttribute(ATTRIBUTE_TEMPDIR, getTempDir());

		// The archive directory is checked only when archiving is enabled by a positive count and
		// a directory.
		if ((getArchiveCount() > 0) && (getArchiveDir() != null)) {
			try {
				FileTools.checkDirectory(getArchiveDir(), true, true, true);
			} catch (IOException e) {
				throw new ULSRuntimeException(e);
			}
		}
		Log.debug("starting servlet context " + getContainer().getId());
		// Servlet configs are started before filter configs. Both run in HashMap order, so there
		// is no set order within each group.
		for (Iterator servletIterator = getServletConfigs().values().iterator(); servletIterator
				.hasNext();) {
			ULSServletConfig config = (ULSServletConfig) servletIterator.next();
			config.start();
		}
		for (Iterator filterIterator = getFilterConfigs().values().iterator(); filterIterator
				.hasNext();) {
			ULSFilterConfig config = (ULSFilterConfig) filterIterator.next();
			config.start();
		}
		// Reached only when every step above succeeded.
		started = true;
		Log.info("started servlet context " + getContainer().getId());
	}

	@Override
	public void stop() {
		Log.debug("shutting down servlet context");
		// Cleared first, so isStarted reports false while the configs are shutting down.
		started = false;
		RuntimeException ex = null;
		for (Iterator servletIterator = getServletConfigs().values().iterator(); servletIterator
				.hasNext();) {
			ULSServletConfig config = (ULSServletConfig) servletIterator.next();
			try {
				config.stop();
			} catch (RuntimeException e) {
				// The failure is remembered and the loop goes on, so every remaining config still
				// gets its stop call.
				ex = e;
			}
		}
		for (Iterator filterIterator = getFilterConfigs().values().iterator(); filterIterator
				.hasNext();) {
			ULSFilterConfig config = (ULSFilterConfig) filterIterator.next();
			try {
				config.stop();
			} catch (RuntimeException e) {
				ex = e;
			}
		}
		// The session registry is stopped even when a config failed to stop.
		getSessionRegistry().stop();
		if (ex != null) {
			// Only the last caught exception is rethrown, and the info message below is then not
			// logged.
			throw ex;
		}
		Log.info("shut down servlet context");
	}

	/**
	 * Always agrees to stop, whatever set is passed in.
	 */
	public boolean stopRequested(Set visited) {
		return true;
	}
}
