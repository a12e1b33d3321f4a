/*
 * Builds servlet contexts from configured web application sources and routes each incoming event
 * to the context whose path best matches the request. configure records webapps directories,
 * single webapp directories and inline context elements. start turns them into ULSServletContext
 * instances, starts each one, and then starts the listener. The container counts as started only
 * while its listener is non-null and reports started. Every setter re-registers this container as
 * the listener's handler. handleEvent and stop share lockLifecycle and activeRequests, so stop can
 * wait up to five seconds for requests already in progress.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;
import de.obvara.tools.message.IMessage;
import de.obvara.tools.progress.IProgressMonitor;
import de.obvara.tools.reflect.IClassLoaderSupport;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reporter.IReporter;
import de.obvara.tools.reporter.IReporterSupport;
import de.obvara.tools.reporter.ReportDispatcher;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.IHandler;
import de.obvara.uls.kernel.IListener;
import de.obvara.uls.kernel.ULSEvent;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A servlet container.
 * 
 * A container may host several servlet contexts. The hosting area for an
 * application is associated to a directory, the application directory.
 * 
 */
public class ULSServletContainer implements IHandler, IClassLoaderSupport,
		IElementConfigurable, IContextSupport, IStartStop, IReporter,
		IReporterSupport, IFileEnvironment {

	private static final String CE_LISTENER = "listener";

	/**
	 * A directory or context path named "ROOT" becomes the empty context path, which matches every
	 * request path that no longer context path claims.
	 */
	private static final String DEFAULT_CONTEXT_APP = "ROOT";

	/**
	 * MDC key set on each dispatched request to the id of the destination context's container;
	 * handleEvent never removes it.
	 */
	private static final String CONTAINER_ID = "containerId";

	private static Logger Log = LoggerFactory
	        .getLogger(ULSServletContainer.class);

	/**
	 * Active request count.
	 */
	private int activeRequests = 0;

	/**
	 * If this object implements IClassLoaderSupport, getClassLoader uses its class loader instead
	 * of this class's own loader.
	 */
	private Object context;

	private IFileEnvironment environment;

	private String id = "ULSServletContainer";

	private IListener listener;

	/**
	 * Guards shuttingDown, activeRequests and the start/stop sequence; stop waits on this monitor
	 * and handleEvent notifies it.
	 */
	private Object lockLifecycle = new Object();

	private ReportDispatcher reporter = new ReportDispatcher(this);

	/**
	 * Holds ULSServletContext instances with unique paths, filled by start and emptied by stop.
	 */
	private List servletContexts = new ArrayList();

	/**
	 * Set by stop and reset by start; while it is true, handleEvent answers 503.
	 */
	private boolean shuttingDown = false;

	/**
	 * Configuration sources kept until start: inline context elements, single webapp directories,
	 * and parent directories of webapps.
	 */
	private List<IElement> webappContexts = new ArrayList<IElement>();

	private List<File> webappDirs = new ArrayList<File>();

	private List<File> webappsDirs = new ArrayList<File>();

	public ULSServletContainer() {
		super();
		setEnvironment(FileEnvironment.get());
	}

	public void addReporter(IReporter newReporter) {
		reporter.addReporter(newReporter);
	}

	/**
	 * The first context registered for a path wins and later ones are only logged. Because
	 * startUpWebapps reads webapps directories first, then single directories, then context
	 * elements, earlier sources take precedence for the same path.
	 */
	public void addServletContext(ULSServletContext servletContext) {
		Iterator it = servletContexts.iterator();
		while (it.hasNext()) {
			ULSServletContext tempContext = (ULSServletContext) it.next();
			if (tempContext.getPath().equals(servletContext.getPath())) {
				Log
				        .warn("{} context '{}' already registered",
				                getLogLabel(), servletContext.getPath());
				return;
			}
		}
		servletContexts.add(servletContext);
	}

	public void addWebappContext(IElement element) {
		// Removing before adding keeps a single entry for an equal element and moves it to the end
		// of the list. The same applies to both directory lists below.
		webappContexts.remove(element);
		webappContexts.add(element);
	}

	public void addWebappDir(File dir) {
		webappDirs.remove(dir);
		webappDirs.add(dir);
	}

	public void addWebappsDir(File dir) {
		webappsDirs.remove(dir);
		webappsDirs.add(dir);
	}

	public void clearServletContexts() {
		servletContexts.clear();
	}

	/**
	 * {@link IElement} based container configuration.
	 * 
	 */
	public void configure(IElement element) throws ConfigurationException {
		// The configuration is only read before start, because the collected sources are turned
		// into contexts only during start.
		if (isStarted()) {
			throw new IllegalStateException("ServletContainer already started.");
		}
		IElement listenerElement = element.element(CE_LISTENER);
		if (listenerElement != null) {
			try {
				IListener tempListener = (IListener) ElementTools
				        .createObject(listenerElement, IListener.class, this,
				                Args.create());
				setListener(tempListener);
			} catch (ObjectCreationException e) {
				throw new ConfigurationException(e);
			}
		}
		Iterator<IElement> webapps = element.elementIterator("webapps");
		while (webapps.hasNext()) {
			IElement webappsElement = webapps.next();
			// A relative path is resolved against getBaseDir; for example, "webapps" with base dir
			// /srv becomes /srv/webapps. A missing attribute defaults to "webapps".
			String path = webappsElement.attributeValue("path", "webapps");
			File webappsDir = new File(path);
			if (!webappsDir.isAbsolute()) {
				webappsDir = new File(getBaseDir(), path);
			}
			addWebappsDir(webappsDir);
		}
		Iterator<IElement> webapp = element.elementIterator("webapp");
		while (webapp.hasNext()) {
			IElement webappElement = webapp.next();
			String path = webappElement.attributeValue("path", null);
			// A webapp element without a path is skipped silently.
			if (StringTools.isEmpty(path)) {
				continue;
			}
			File webappDir = new File(path);
			if (!webappDir.isAbsolute()) {
				webappDir = new File(getBaseDir(), path);
			}
			addWebappDir(webappDir);
		}

		Iterator<IElement> contexts = element.elementIterator("context");
		while (contexts.hasNext()) {
			IElement contextElement = contexts.next();
			// Context elements are stored unparsed; startUpWebappContext reads their attributes
			// only at start.
			addWebappContext(contextElement);
		}
	}

	public ULSServletContext createServletContext(File docBase, String path) {
		return ULSServletContext.create(this, docBase, path);
	}

	public File getBaseDir() {
		return environment.getBaseDir();
	}

	public ClassLoader getClassLoader() {
		if (context instanceof IClassLoaderSupport) {
			return ((IClassLoaderSupport) context).getClassLoader();
		} else {
			return getClass().getClassLoader();
		}
	}

	public Object getContext() {
		return context;
	}

	public IFileEnvironment getEnvironment() {
		return environment;
	}

	public String getId() {
		return id;
	}

	public IListener getListener() {
		return listener;
	}

	protected String getLogLabel() {
		return getId();
	}

	public File getProfileDir() {
		return environment.getProfileDir();
	}

	/**
	 * Retrieve server information.
	 * 
	 */
	public String getServerInfo() {
		return "ULS by obvara";
	}

	/**
	 * Longest-prefix match on whole path segments, which a path parameter (";...") may follow.
	 * With contexts "" and "/app", the path "/app/x" goes to "/app", and "/other" and
	 * "/application" go to "". When two paths have the same length, the one registered first
	 * wins. A null path throws.
	 */
	public ULSServletContext getServletContext(String path) {
		ULSServletContext result = null;
		Iterator it = servletContexts.iterator();
		while (it.hasNext()) {
			ULSServletContext servletContext = (ULSServletContext) it.next();
			String contextPath = servletContext.getPath();
			// A context path ending in "/" matches any path with that prefix. For context "/app",
			// the path "/app;jsessionid=1" matches because ';' follows the prefix, but "/apps"
			// fails because 's' is not in "/;".
			if (path.startsWith(contextPath)
					&& (contextPath.length() == 0 || contextPath.endsWith("/")
							|| path.length() == contextPath.length()
							|| "/;".indexOf(path.charAt(contextPath.length())) >= 0)) {
				if (result == null) {
					result = servletContext;
				} else {
					// A strict less-than comparison keeps the earlier registered context when two
					// matching paths have equal length.
					if (result.getPath().length() < servletContext.getPath()
					        .length()) {
						result = servletContext;
					}
				}
			}
		}
		return result;
	}

	public List getServletContexts() {
		// Callers get a copy, so changing it does not alter the registered contexts.
		return new ArrayList(servletContexts);
	}

	public File getTempDir() {
		return environment.getTempDir();
	}

	public File getWorkingDir() {
		return environment.getWorkingDir();
	}

	public void handleEvent(ULSEvent event) throws ServletException,
	        IOException, ULSException {

		// The check and the increment happen under the same lock as stop's shutdown flag. A
		// request is therefore either counted before stop begins waiting or rejected with 503.
		synchronized (lockLifecycle) {
			if (isShuttingDown() || !isStarted()) {
				Log.debug("{} unavailable, reject ", getLogLabel(), event);
				// A rejected event gets status 503 and no exception is thrown.
				event.setStatus(503);
				return;
			}
			activeRequests++;
		}

		try {
			ULSServletRequest request = (ULSServletRequest) event.getRequest();
			ULSServletResponse response = (ULSServletResponse) event
			        .getResponse();
			String path = request.getServletContextDiscriminator();
			ULSServletContext destinationContext = getServletContext(path);
			if (destinationContext == null) {
				String message = "requested path '" + path
				        + "' could not be delegated to any context";
				// A path that no context matches raises ULSException with status 404. This can
				// only happen when no empty-path context is registered.
				throw new ULSException(message, 404);
			}
			MDC.put(CONTAINER_ID, destinationContext.getContainer().getId());
			Log.debug("{} path '{}' requested", getLogLabel(), path);
			destinationContext.dispatch(request, response);
		} finally {
			// Runs even when dispatch or lookup throws. notifyAll wakes stop so it can recheck the
			// count.
			synchronized (lockLifecycle) {
				activeRequests--;
				lockLifecycle.notifyAll();
			}
		}
	}

	protected boolean isShuttingDown() {
		return shuttingDown;
	}

	public boolean isStarted() {
		return getListener() != null && getListener().isStarted();
	}

	public void removeReporter(IReporter newReporter) {
		reporter.removeReporter(newReporter);
	}

	public void removeServletContext(ULSServletContext servletContext) {
		servletContexts.remove(servletContext);
	}

	public IProgressMonitor reportActivityStart(IMessage message, int style) {
		return reporter.reportActivityStart(message, style);
	}

	public void reportError(String title, String message, Throwable t,
	        int style) {
		reporter.reportError(title, message, t, style);
	}

	public void reportMessage(String title, String message, int style) {
		reporter.reportMessage(title, message, style);
	}

	public void reportStatus(String message, int style) {
		reporter.reportStatus(message, style);
	}

	public void setContext(Object context) {
		this.context = context;
		// Each setter calls updateListener, so the listener always holds this container as its
		// handler whatever order the setters run in.
		updateListener();
	}

	public void setEnvironment(IFileEnvironment environment) {
		this.environment = environment;
		updateListener();
	}

	public void setId(String id) {
		this.id = id;
		updateListener();
	}

	public void setListener(IListener newListener) {
		listener = newListener;
		updateListener();
	}

	public void start() {
		try {
			Log.debug("{} starting ", getLogLabel());
			synchronized (lockLifecycle) {
				// Calling start on a started container does nothing.
				if (isStarted()) {
					return;
				}

				if (getListener() == null) {
					throw new IllegalStateException("no listener available");
				}

				shuttingDown = false;

				// Contexts are built and started before the listener. Until the listener starts,
				// isStarted stays false and handleEvent answers 503.
				startUpWebapps();

				Iterator it = servletContexts.iterator();
				while (it.hasNext()) {
					ULSServletContext servletContext = (ULSServletContext) it
					        .next();
					servletContext.start();
				}

				getListener().start();
			}

			Log.info("{} started", getLogLabel());
		} catch (RuntimeException e) {
			Log.error("{} failed starting", getLogLabel());
			// After a failure the container tries stop, ignores any exception stop throws, and
			// rethrows the original exception.
			try {
				stop();
			} catch (RuntimeException ex) {
			}
			throw e;
		}
	}

	protected void startUpWebappContext(IElement element) {
		// The path attribute is used as given; an absent attribute or "ROOT" yields "". The
		// docBase is not resolved against getBaseDir, unlike directory entries.
		String path = element.attributeValue("path", "");
		if (path.equals(DEFAULT_CONTEXT_APP)) {
			path = "";
		}
		String docBaseName = element.attributeValue("docBase", "");
		File docBase = new File(docBaseName);

		ULSServletContext newServletContext = createServletContext(docBase,
		        path);

		// The "web-app" child is passed through even when absent.
		IElement deploymentDescriptor = element.element("web-app");
		newServletContext.setDeploymentDescriptor(deploymentDescriptor);
		addServletContext(newServletContext);
	}

	protected void startUpWebappDirectory(File dir) {
		// The context path is the bare directory name; for example, /srv/webapps/shop gives
		// "shop".
		String path = dir.getName();
		if (path.equals(DEFAULT_CONTEXT_APP)) {
			path = "";
		}
		ULSServletContext newServletContext = createServletContext(dir, path);
		// Directories that ULSServletContext does not accept as web applications are logged and
		// skipped.
		if (!newServletContext.isValidServletContext()) {
			Log.warn("{} ignore directory '{}', not a valid web application",
			        getLogLabel(), dir.getAbsolutePath());
		} else {
			addServletContext(newServletContext);
		}
	}

	protected void startUpWebapps() {
		Iterator itWebappsDirs = webappsDirs.iterator();
		while (itWebappsDirs.hasNext()) {
			File dir = (File) itWebappsDirs.next();
			startUpWebappsDirectory(dir);
		}
		Iterator itWebappDirs = webappDirs.iterator();
		while (itWebappDirs.hasNext()) {
			File dir = (File) itWebappDirs.next();
			startUpWebappDirectory(dir);
		}
		Iterator<IElement> itWebappElements = webappContexts.iterator();
		while (itWebappElements.hasNext()) {
			IElement element = itWebappElements.next();
			startUpWebappContext(element);
		}
	}

	protected void startUpWebappsDirectory(File webappsDir) {
		File[] webappDirs = webappsDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, and such a
		// directory is skipped. Every entry, including plain files, goes through the validity
		// check in startUpWebappDirectory.
		if (webappDirs == null) {
			return;
		}
		for (int i = 0; i < webappDirs.length; i++) {
			File webappDir = webappDirs[i];
			startUpWebappDirectory(webappDir);
		}
	}

	public void stop() {
		Log.debug("{} shutting down", getLogLabel());

		synchronized (lockLifecycle) {
			// Calling stop on a stopped container does nothing.
			if (!isStarted()) {
				return;
			}

			shuttingDown = true;

			if (getListener() != null) {
				try {
					// Exceptions from the listener are ignored so that draining and stopping the
					// contexts still happen.
					getListener().stop();
				} catch (RuntimeException e) {
				}
			}

			// The wait adds up to at most 5000 ms in total. For example, if it wakes at 1200 ms
			// with requests still active, the next wait is 3800 ms. Because wait releases the
			// lock, handleEvent can decrement the count. After the time runs out, contexts are
			// stopped even if requests are still active.
			long timestamp = System.currentTimeMillis();
			long waited = 0;
			while (activeRequests > 0 && waited < 5000) {
				try {
					lockLifecycle.wait(5000 - waited);
				} catch (InterruptedException e) {
					// An interrupt ends the wait and stays set for the caller.
					Thread.currentThread().interrupt();
					break;
				}
				waited = System.currentTimeMillis() - timestamp;
			}
		}

		// Every context is stopped even when one throws. The last exception is rethrown after the
		// list has been cleared.
		RuntimeException ex = null;
		if (servletContexts != null) {
			Iterator it = servletContexts.iterator();
			while (it.hasNext()) {
				ULSServletContext servletContext = (ULSServletContext) it
				        .next();
				try {
					servletContext.stop();
				} catch (RuntimeException e) {
					ex = e;
				}
			}
			// Clearing the list makes the next start rebuild all contexts from the stored
			// configuration.
			servletContexts.clear();
		}

		if (ex != null) {
			throw ex;
		}

		Log.info("{} shut down", getLogLabel());
	}

	public boolean stopRequested(Set visited) {
		// Always returns true, whatever set is passed in.
		return true;
	}

	protected void updateListener() {
		// Makes this container the handler of the current listener; while no listener is set, this
		// does nothing.
		if (getListener() != null) {
			getListener().setHandler(this);
		}
	}
}
