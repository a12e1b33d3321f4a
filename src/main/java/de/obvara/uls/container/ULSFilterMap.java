/*
 * Binds a filter config, looked up by filter-name in the servlet context, either to one servlet
 * named by servlet-name or to a URL pattern. isPatternMap is true when no servlet config was
 * resolved.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;

public class ULSFilterMap extends ULSAbstractMap {

	private ULSFilterConfig filterConfig;

	private ULSServletConfig servletConfig;

	public ULSFilterMap(ULSServletContext servletContext) {
		super(servletContext);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		// The url-pattern is parsed first, so a malformed pattern fails before any lookups.
		super.configure(element);
		String filterName = element.elementText("filter-name");
		ULSFilterConfig newFilterConfig = getServletContext().getFilterConfig(filterName);
		setFilterConfig(newFilterConfig);
		String servletName = element.elementText("servlet-name");
		ULSServletConfig newServletConfig = getServletContext().getServletConfig(servletName);
		setServletConfig(newServletConfig);
	}

	public ULSFilterConfig getFilterConfig() {
		return filterConfig;
	}

	public ULSServletConfig getServletConfig() {
		return servletConfig;
	}

	public boolean isPatternMap() {
		return getServletConfig() == null;
	}

	public void setFilterConfig(ULSFilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void setServletConfig(ULSServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

}
