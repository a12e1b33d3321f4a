package de.obvara.tools.component;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;

/**
 * Decides when something expires. Each user holds its own predicate, made by {@link #copy()}.
 */
public abstract class ExpirationPredicate implements IExpirationSupport {

	/**
	 * The argument read by {@link #create(IArgs, ExpirationPredicate)}.
	 */
	public static final String ARG_TIMEOUT = "timeout"; //$NON-NLS-1$

	/**
	 * Create a predicate from the "timeout" argument, as written by {@link ExpireTimeout}.
	 * 
	 * @see #create(IArgs, String, ExpirationPredicate)
	 */
	public static ExpirationPredicate create(IArgs args, ExpirationPredicate defaultValue)
			throws ObjectCreationException {
		return create(args, ARG_TIMEOUT, defaultValue);
	}

	/**
	 * Create a predicate from the argument name: a predicate is taken as is, a number or a numeric
	 * string gives an {@link ExpireTimeout} of that many milliseconds, and nested args are read by
	 * {@link #create(IArgs, ExpirationPredicate)}.
	 * 
	 * @return The predicate, or defaultValue if the argument is missing or empty.
	 */
	public static ExpirationPredicate create(IArgs args, String name, ExpirationPredicate defaultValue)
			throws ObjectCreationException {
		Object value = args.get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof ExpirationPredicate) {
			return (ExpirationPredicate) value;
		}
		if (value instanceof IArgs) {
			return create((IArgs) value, defaultValue);
		}
		if (value instanceof Number) {
			return new ExpireTimeout(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return defaultValue;
		}
		try {
			return new ExpireTimeout(Long.parseLong(text));
		} catch (NumberFormatException e) {
			throw new ObjectCreationException("invalid expiration '" + text + "' for '" + name + "'", e);
		}
	}

	/**
	 * @return A new predicate with the same settings, that starts anew.
	 */
	public abstract ExpirationPredicate copy();

}
