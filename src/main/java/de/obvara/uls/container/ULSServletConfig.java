/*
 * Configures one servlet from "servlet-name", "servlet-class" and init parameters, instantiating
 * the servlet unless one was injected. Its filter chain is built once, on first use, from the
 * context's filter maps bound to this config, with this config's own link at the end. service runs
 * start, so Servlet.init happens on the first request, then calls Servlet.service, optionally
 * serialized through a per-config lock.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.string.Converter;
import de.obvara.tools.string.ConverterException;
import de.obvara.uls.kernel.CPropertyNames;

import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ULSServletConfig extends ULSAbstractConfig implements ServletConfig, CPropertyNames {

	private static Logger Log = LoggerFactory.getLogger(ULSServletConfig.class);

	private Servlet servlet;

	private String destinationEncoding;

	private String servletClassName;

	private String servletName;

	private String sourceEncoding;

	private ULSFilterChain filterChain;

	/**
	 * When true, service runs the servlet under servletLock, so this servlet handles one request
	 * at a time while other servlets are unaffected.
	 */
	private boolean synchronizeRequests = false;

	private Object servletLock = new Object();

	public ULSServletConfig(ULSServletContext servletContext) {
		super(servletContext);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		// Init parameters must be loaded first because the options below are read from them.
		super.configure(element);
		setServletName(element.elementText("servlet-name"));
		setServletClassName(element.elementText("servlet-class"));

		try {
			String value = getInitParameter("SynchronizeRequests");
			setSynchronizeRequests(Converter.asBooleanStrict(value, false));
			// alternative parameter name, overrides the former if present
			value = getInitParameter("synchronize");
			setSynchronizeRequests(Converter.asBooleanStrict(value, isSynchronizeRequests()));
			value = getInitParameter("SourceEncoding");
			// Each encoding falls back to its CPropertyNames default through Converter.asString.
			setSourceEncoding(Converter.asString(value, DEFAULT_SOURCEENCODING));
			value = getInitParameter("DestinationEncoding");
			setDestinationEncoding(Converter.asString(value, DEFAULT_DESTINATIONENCODING));
		} catch (ConverterException e) {
			throw new ConfigurationException("servlet parameters invalid", e);
		}

		// getServletClassName falls back to an injected servlet's class, so a servlet set with
		// setServlet lets configure pass without servlet-class.
		if (getServletClassName() == null) {
			throw new ConfigurationException("'servlet-class' may not be null");
		}
		if (getServlet() == null) {
			try {
				Class servletClass = Class.forName(getServletClassName());
				setServlet((Servlet) servletClass.newInstance());
			} catch (ClassNotFoundException e) {
				throw new ConfigurationException("Servlet " + getServletClassName() + " not found");
			} catch (InstantiationException e) {
				throw new ConfigurationException("Servlet " + getServletClassName() + " can not be instantiated");
			} catch (IllegalAccessException e) {
				throw new ConfigurationException("Servlet " + getServletClassName() + " can not be accessed");
			}
		}
	}

	/**
	 * Walks the context's filter maps in iteration order and keeps those bound to this config. For
	 * example, maps A and B give A, then B, then local; with no matching maps, head is the local
	 * link alone. Each new tail points at local, and the next iteration relinks it, so only the
	 * last filter reaches the servlet link.
	 */
	protected ULSFilterChain createFilterChain() {
		ULSFilterChain local = new ULSFilterChain(this);
		ULSFilterChain head = local;
		ULSFilterChain tail = null;
		Iterator i = getUlsServletContext().getFilterMaps().iterator();
		while (i.hasNext()) {
			ULSFilterMap map = (ULSFilterMap) i.next();
			if (!triggersMap(map)) {
				continue;
			}
			ULSFilterChain nextChain = new ULSFilterChain(map.getFilterConfig());
			// The first matching filter replaces local as the head.
			if (head == local) {
				head = nextChain;
			} else {
				tail.setNext(nextChain);
			}
			tail = nextChain;
			tail.setNext(local);
		}
		return head;
	}

	public ULSServletMap createServletMap() {
		ULSServletMap result = getUlsServletContext().createServletMap();
		result.setServletConfig(this);
		return result;
	}

	@Override
	protected void doStart() {
		try {
			getServlet().init(this);
		} catch (ServletException e) {
			// Unwraps to the root cause when there is one, so the runtime exception carries the
			// servlet's own failure.
			Throwable cause = (e.getRootCause() == null ? e : e.getRootCause());
			throw new ULSRuntimeException(cause);
		}
	}

	@Override
	protected void doStop() {
		try {
			// Exceptions from destroy are dropped; stop has already cleared the started flag.
			getServlet().destroy();
		} catch (RuntimeException e) {
			// ignore
		}
	}

	@Override
	protected String getConfigName() {
		return getServletName();
	}

	@Override
	protected String getConfigType() {
		return "Servlet";
	}

	public String getDestinationEncoding() {
		return destinationEncoding;
	}

	public ULSFilterChain getFilterChain() {
		// Built once and cached, so filter maps added afterwards do not change it.
		if (filterChain == null) {
			filterChain = createFilterChain();
		}
		return filterChain;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public String getServletClassName() {
		// Derives the name from an injected servlet and caches it when none was configured.
		if (servletClassName == null && servlet != null) {
			servletClassName = servlet.getClass().getName();
		}
		return servletClassName;
	}

	@Override
	public String getServletName() {
		// Falls back to the class name and caches it.
		if (servletName == null) {
			servletName = getServletClassName();
		}
		return servletName;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	public void halt() throws ServletException {
	}

	public boolean isSynchronizeRequests() {
		return synchronizeRequests;
	}

	public void release() throws ServletException {
	}

	@Override
	public void service(ServletRequest request, ServletResponse response, FilterChain next) throws IOException,
			ServletException {
		start();
		if (Log.isEnabledForLevel(Level.DEBUG)) {
			Log.debug(getServletName() + ": starting servicing request");
		}
		if (isSynchronizeRequests()) {
			if (Log.isEnabledForLevel(Level.DEBUG)) {
				Log.debug(getServletName() + ": setting synchronized lock");
			}
			// The lock belongs to this config, so only requests to this servlet wait for one
			// another.
			synchronized (servletLock) {
				getServlet().service(request, response);
			}
			if (Log.isEnabledForLevel(Level.DEBUG)) {
				Log.debug(getServletName() + ": released synchronized lock");
			}
		} else {
			getServlet().service(request, response);
		}
		if (Log.isEnabledForLevel(Level.DEBUG)) {
			Log.debug(getServletName() + ": stopped servicing request");
		}
	}

	public void setDestinationEncoding(String newDestinationEncoding) {
		this.destinationEncoding = newDestinationEncoding;
	}

	public void setServlet(Servlet newServlet) {
		this.servlet = newServlet;
	}

	public void setServletClassName(String servletClassName) {
		// Trimmed so that whitespace around the element text does not break Class.forName.
		this.servletClassName = servletClassName == null ? null : servletClassName.trim();
	}

	public void setServletName(String newServletName) {
		// Null keeps any earlier name, leaving getServletName to fall back to the class name.
		if (newServletName == null) {
			return;
		}
		this.servletName = newServletName.trim();
	}

	public void setSourceEncoding(String newSourceEncoding) {
		this.sourceEncoding = newSourceEncoding;
	}

	public void setSynchronizeRequests(boolean newSynchronizeRequests) {
		this.synchronizeRequests = newSynchronizeRequests;
	}

	/**
	 * Identity check: only maps whose servletConfig is this instance count, so pattern maps never
	 * join this chain.
	 */
	public boolean triggersMap(ULSFilterMap map) {
		return (map.getServletConfig() == this);
	}

}
