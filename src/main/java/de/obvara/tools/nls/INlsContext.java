package de.obvara.tools.nls;

import java.util.Locale;

/**
 * The locale that texts are given in. A locale pushed applies until it is popped again.
 */
public interface INlsContext {

	/**
	 * @return the locale pushed last and not yet popped, or the default locale
	 */
	Locale getLocale();

	/**
	 * Removes the locale pushed last.
	 */
	void popLocale();

	void pushLocale(Locale locale);
}
