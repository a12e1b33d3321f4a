/*
 * Builds a Filter from the "filter-class" element unless one was injected through setFilter, and
 * initializes it lazily. service calls start, which runs Filter.init with this config on the first
 * request, then forwards to doFilter with the next chain link.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * The configuration of a filter that is passed the next element of the chain
 * when servicing a request.
 * 
 */
public class ULSFilterConfig extends ULSAbstractConfig implements FilterConfig {

	private Filter filter;

	/**
	 * Takes a counter-based default from createDefaultName, which configure replaces with the
	 * filter-name text.
	 */
	private String filterName = createDefaultName();

	private String filterClassName;

	public ULSFilterConfig(ULSServletContext servletContext) {
		super(servletContext);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		// Init parameters are read first so that they are in place before Filter.init runs.
		super.configure(element);
		setFilterName(element.elementText("filter-name"));
		setFilterClassName(element.elementText("filter-class"));
		if (getFilterClassName() == null) {
			throw new ConfigurationException("'filter-class' may not be null");
		}
		// A filter injected with setFilter before configure is kept and not re-created.
		if (getFilter() == null) {
			try {
				Class filterClass = Class.forName(getFilterClassName());
				// Class.newInstance needs an accessible no-argument constructor, and each
				// reflective failure becomes a ConfigurationException.
				setFilter((Filter) filterClass.newInstance());
			} catch (ClassNotFoundException e) {
				throw new ConfigurationException("Servlet " + getFilterClassName() + " not found");
			} catch (InstantiationException e) {
				throw new ConfigurationException("Servlet " + getFilterClassName() + " can not be instantiated");
			} catch (IllegalAccessException e) {
				throw new ConfigurationException("Servlet " + getFilterClassName() + " can not be accessed");
			}
		}
	}

	@Override
	protected void doStart() {
		try {
			getFilter().init(this);
		} catch (ServletException e) {
			// Wrapped as an unchecked exception so that it passes through start, which logs and
			// rethrows it.
			throw new ULSRuntimeException(e);
		}
	}

	@Override
	protected void doStop() {
		getFilter().destroy();
	}

	@Override
	protected String getConfigName() {
		return getFilterName();
	}

	@Override
	protected String getConfigType() {
		return "Filter";
	}

	public Filter getFilter() {
		return filter;
	}

	public String getFilterClassName() {
		return filterClassName;
	}

	@Override
	public String getFilterName() {
		// Without a configured name, falls back to the filter class name and caches it.
		if (filterName == null) {
			filterName = getFilterClassName();
		}
		return filterName;
	}

	@Override
	public void service(ServletRequest request, ServletResponse response, FilterChain next) throws IOException,
			ServletException {
		// Runs Filter.init on the first request; later calls return at once.
		start();
		getFilter().doFilter(request, response, next);
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public void setFilterClassName(String filterClassName) {
		this.filterClassName = filterClassName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

}
