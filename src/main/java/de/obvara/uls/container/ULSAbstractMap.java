package de.obvara.uls.container;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementConfigurable;

/**
 * The mapping of a servlet to a logical path (a part of the URI path).
 * 
 */
public abstract class ULSAbstractMap implements IElementConfigurable {

	/**
	 * The {@link ULSServletContext} this mapping is attached to.
	 */
	private final ULSServletContext servletContext;

	/**
	 * The part we do mapping on.
	 */
	private String pathPart;

	/**
	 * The textual pattern.
	 */
	private String pattern = "/*";

	/**
	 * Set together with wildcardPath by setPattern; in every branch at most one of the two is
	 * true.
	 */
	private boolean wildcardExtension = false;

	private boolean wildcardPath = true;

	public ULSAbstractMap(ULSServletContext context) {
		super();
		this.servletContext = context;
	}

	/**
	 * A missing url-pattern keeps the current pattern, and a malformed one surfaces as
	 * ConfigurationException.
	 */
	@Override
	public void configure(IElement element) throws ConfigurationException {
		try {
			IElement tempPattern = element.element("url-pattern");
			if (tempPattern != null) {
				setPattern(tempPattern.getText());
			}
		} catch (ULSRuntimeException e) {
			throw new ConfigurationException(e);
		}
	}

	public String getPathPart() {
		return pathPart;
	}

	public String getPattern() {
		return pattern;
	}

	public ULSServletContext getServletContext() {
		return servletContext;
	}

	public boolean isWildcardExtension() {
		return wildcardExtension;
	}

	public boolean isWildcardPath() {
		return wildcardPath;
	}

	protected void setPathPart(String newPathPart) {
		if (newPathPart == null) {
			pathPart = "";
		} else {
			pathPart = newPathPart;
		}
	}

	/**
	 * Stores the raw text first, so a throw leaves pattern holding the rejected text while the
	 * flags and pathPart keep their old values.
	 */
	public void setPattern(String newPathPattern) throws ULSRuntimeException {
		this.pattern = newPathPattern;
		// Null, empty and "/" all normalize to "/" with no wildcard and an empty pathPart.
		if (pattern == null || pattern.equals("") || pattern.equals("/")) {
			pattern = "/";
			setWildcardExtension(false);
			setWildcardPath(false);
			setPathPart("");
			return;
		}

		if (pattern.endsWith("*")) {
			if (pattern.startsWith("/") && pattern.endsWith("/*")) {
				setWildcardExtension(false);
				setWildcardPath(true);
				setPathPart(pattern.substring(0, pattern.length() - 2));
			} else {
				throw new ULSRuntimeException("pattern malformed");
			}
		} else if (pattern.startsWith("*")) {
			if (pattern.indexOf("/") > 0) {
				throw new ULSRuntimeException("pattern malformed");
			}
			setWildcardExtension(true);
			setWildcardPath(false);
			setPathPart(pattern.substring(1, pattern.length()));
		} else {
			// Exact match: "/a/b" becomes pathPart "/a/b".
			setPathPart(pattern);
			setWildcardExtension(false);
			setWildcardPath(false);
		}
	}

	protected void setWildcardExtension(boolean newWildcardExtension) {
		this.wildcardExtension = newWildcardExtension;
	}

	protected void setWildcardPath(boolean newWildcardPath) {
		this.wildcardPath = newWildcardPath;
	}

}
