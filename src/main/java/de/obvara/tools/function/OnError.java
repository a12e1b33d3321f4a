package de.obvara.tools.function;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Adapts functions that throw checked exceptions to the java.util.function interfaces. The
 * original exception is rethrown unchanged, although the adapted interface does not declare it.
 */
public final class OnError {

	@FunctionalInterface
	public interface ThrowingConsumer<T> {
		void accept(T value) throws Exception;
	}

	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	public static <T> Supplier<T> rethrow(ThrowingSupplier<T> supplier) {
		return () -> {
			try {
				return supplier.get();
			} catch (Exception e) {
				throw OnError.<RuntimeException> sneakyThrow(e);
			}
		};
	}

	public static <T> Consumer<T> rethrowConsumer(ThrowingConsumer<T> consumer) {
		return value -> {
			try {
				consumer.accept(value);
			} catch (Exception e) {
				throw OnError.<RuntimeException> sneakyThrow(e);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
		throw (E) t;
	}

	private OnError() {
	}

}
