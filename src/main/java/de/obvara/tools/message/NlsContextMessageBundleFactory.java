package de.obvara.tools.message;

import de.obvara.tools.nls.NlsContext;

import java.util.Locale;

/**
 * Gives bundles in the locale of the {@link NlsContext} at the time a text is asked for.
 */
public class NlsContextMessageBundleFactory extends BasicMessageBundleFactory {

	@Override
	protected Locale getLocale() {
		return NlsContext.get().getLocale();
	}
}
