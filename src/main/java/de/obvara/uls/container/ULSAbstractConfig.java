/*
 * Base for filter and servlet configurations, holding the owning context, init parameters and a
 * started flag. The synchronized start runs the subclass hook doStart once until stop clears the
 * flag, so service implementations can call it on every request.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class ULSAbstractConfig implements IElementConfigurable {

	/**
	 * Appends the shared counter, then increments it: the first call gives "config0", the next
	 * "config1", across all subclasses.
	 */
	public static String createDefaultName() {
		return DEFAULT_NAME + String.valueOf(Counter++);
	}

	private static final String DEFAULT_NAME = "config";

	private static int Counter = 0;

	private static Logger Log = LoggerFactory.getLogger(ULSAbstractConfig.class);

	private final ULSServletContext ulsServletContext;

	/**
	 * A repeated param-name in configure overwrites the earlier value.
	 */
	private Map initParameters = new HashMap();

	private boolean started = false;

	public ULSAbstractConfig(ULSServletContext servletContext) {
		super();
		this.ulsServletContext = servletContext;
	}

	/**
	 * Subclasses call this first so that their own parameter lookups see the init-param values.
	 */
	@Override
	public void configure(IElement element) throws ConfigurationException {
		Iterator it = element.elementIterator("init-param");
		while (it.hasNext()) {
			IElement elem = (IElement) it.next();
			String name = elem.element("param-name").getText();
			String value = elem.element("param-value").getText();
			putInitParameter(name, value);
		}
	}

	abstract protected void doStart();

	abstract protected void doStop();

	abstract protected String getConfigName();

	abstract protected String getConfigType();

	/**
	 * Returns null for a name that was never set.
	 */
	public String getInitParameter(String key) {
		return (String) initParameters.get(key);
	}

	@SuppressWarnings("unchecked")
	public Enumeration getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	public ServletContext getServletContext() {
		return ulsServletContext;
	}

	public ULSServletContext getUlsServletContext() {
		return ulsServletContext;
	}

	synchronized protected boolean isStarted() {
		return started;
	}

	@SuppressWarnings("unchecked")
	public void putInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	abstract public void service(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	synchronized protected void setStarted(boolean started) {
		this.started = started;
	}

	synchronized public void start() {
		if (isStarted()) {
			return;
		}
		// The flag is set before doStart, so if doStart throws, the config stays marked started
		// and later calls do not retry.
		setStarted(true);
		Log.debug("starting " + getConfigType() + " " + getConfigName());
		try {
			doStart();
			Log.info("started " + getConfigType() + " " + getConfigName());
		} catch (RuntimeException e) {
			// The failure is logged and rethrown so that it reaches the caller of start.
			Log.error("failed starting " + getConfigType() + "\\" + getConfigName());
			throw e;
		}
	}

	/**
	 * Clears the flag and calls doStop even if start never ran.
	 */
	synchronized public void stop() {
		setStarted(false);
		doStop();
	}
}
