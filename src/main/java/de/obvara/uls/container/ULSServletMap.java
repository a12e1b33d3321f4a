/*
 * Binds a URL pattern, configured by the parent class, to a servlet config named in the
 * servlet-name element. Its priority lets the servlet context pick one map when several match a
 * request.
 */
package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.uls.kernel.CPropertyNames;

public class ULSServletMap extends ULSAbstractMap implements CPropertyNames {

	private ULSServletConfig servletConfig;

	public ULSServletMap(ULSServletContext context) {
		super(context);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		String servletName = element.elementText("servlet-name");
		ULSServletConfig config = getServletContext().getServletConfig(servletName);
		// The servlet must be defined earlier in the descriptor, because the lookup is by name in
		// the context's already registered configs.
		if (config == null) {
			throw new ConfigurationException("servlet '" + servletName
					+ "' not defined in servlet context '"
					+ getServletContext().getServletContextName() + "'");
		}
		setServletConfig(config);
	}

	public int getPriority() {
		if (isWildcardPath()) {
			return getPattern().length();
		} else if (isWildcardExtension()) {
			return 0;
		} else if (isDefaultServlet()) {
			return -1;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	public ULSServletConfig getServletConfig() {
		return servletConfig;
	}

	public boolean isDefaultServlet() {
		return "/".equals(getPattern());
	}

	public void setServletConfig(ULSServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}
}
