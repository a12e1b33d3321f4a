package de.obvara.tools.nls;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * An NLS context per thread: the locales pushed on a thread apply to that thread only.
 */
public class ThreadNlsContext implements INlsContext {

	private final ThreadLocal<Deque<Locale>> locales = ThreadLocal.withInitial(ArrayDeque::new);

	@Override
	public Locale getLocale() {
		Locale locale = locales.get().peek();
		return locale == null ? Locale.getDefault() : locale;
	}

	@Override
	public void popLocale() {
		Deque<Locale> stack = locales.get();
		stack.poll();
		if (stack.isEmpty()) {
			locales.remove();
		}
	}

	@Override
	public void pushLocale(Locale locale) {
		locales.get().push(locale);
	}
}
