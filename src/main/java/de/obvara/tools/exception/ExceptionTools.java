package de.obvara.tools.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Tools to find and convert exceptions.
 */
public final class ExceptionTools {

	/**
	 * @return The exception to throw when the argument named name is missing.
	 */
	public static IllegalArgumentException argumentRequired(String name) {
		return new IllegalArgumentException("argument '" + name + "' required"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The first exception of type in the cause chain of t, else a new exception of type
	 *         caused by t.
	 */
	public static <T extends Throwable> T createTypedFromChain(Throwable t, Class<T> type) {
		T found = getFromChain(t, type);
		if (found != null) {
			return found;
		}
		return create(type, t);
	}

	/**
	 * @return The first throwable of type in the cause chain of t, t included, or null.
	 */
	public static <T extends Throwable> T getFromChain(Throwable t, Class<T> type) {
		for (Throwable current = t; current != null; current = current.getCause()) {
			if (type.isInstance(current)) {
				return type.cast(current);
			}
		}
		return null;
	}

	/**
	 * @return The message of t for a log or a user, or the name of its class if it has none.
	 */
	public static String getMessage(Throwable t) {
		String message = t.getLocalizedMessage();
		return message == null ? t.getClass().getName() : message;
	}

	/**
	 * @return The stack trace of t as printed by {@link Throwable#printStackTrace()}.
	 */
	public static String getStackTraceString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Strip the exceptions that only wrap another one when thrown by reflection or an executor.
	 * 
	 * @return The wrapped exception, or t.
	 */
	public static Throwable unwrap(Throwable t) {
		Throwable current = t;
		while ((current instanceof InvocationTargetException || current instanceof UndeclaredThrowableException
				|| current instanceof ExecutionException || current instanceof CompletionException)
				&& current.getCause() != null) {
			current = current.getCause();
		}
		return current;
	}

	/**
	 * @return The unwrapped t if it is of type, else a new exception of type caused by it.
	 */
	public static <T extends Throwable> T unwrapTyped(Throwable t, Class<T> type) {
		Throwable unwrapped = unwrap(t);
		if (type.isInstance(unwrapped)) {
			return type.cast(unwrapped);
		}
		return create(type, unwrapped);
	}

	/**
	 * @return The first exception of type in the cause chain of t, else a new exception of type
	 *         caused by the unwrapped t.
	 */
	public static <T extends Throwable> T unwrapTypedFromChain(Throwable t, Class<T> type) {
		T found = getFromChain(t, type);
		if (found != null) {
			return found;
		}
		return create(type, unwrap(t));
	}

	private static <T extends Throwable> T create(Class<T> type, Throwable cause) {
		try {
			Constructor<T> constructor = type.getConstructor(Throwable.class);
			return constructor.newInstance(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("can't create " + type.getName(), e); //$NON-NLS-1$
		}
	}

	private ExceptionTools() {
	}

}
