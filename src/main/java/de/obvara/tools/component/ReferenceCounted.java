package de.obvara.tools.component;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A shared instance, looked up by type and key, that is created on the first
 * {@link #acquire()} and closed when the last reference is released.
 * 
 * @param <T>
 *            The type of the instance.
 */
public class ReferenceCounted<T> {

	/**
	 * Guarded by itself.
	 */
	private static final Map<String, ReferenceCounted<?>> Holders = new HashMap<String, ReferenceCounted<?>>();

	/**
	 * Get the holder for type and key. The factory and closer are used only when a new holder is
	 * made.
	 * 
	 * @param type
	 *            The type of the instance.
	 * @param key
	 *            The key, unique per type.
	 * @param factory
	 *            Creates the instance.
	 * @param closer
	 *            Closes the instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ReferenceCounted<T> get(Class<T> type, String key, Supplier<T> factory,
			Consumer<T> closer) {
		String id = type.getName() + ":" + key; //$NON-NLS-1$
		synchronized (Holders) {
			ReferenceCounted<T> holder = (ReferenceCounted<T>) Holders.get(id);
			if (holder == null) {
				holder = new ReferenceCounted<T>(id, factory, closer);
				Holders.put(id, holder);
			}
			return holder;
		}
	}

	private final String id;

	private final Supplier<T> factory;

	private final Consumer<T> closer;

	/**
	 * Guarded by Holders.
	 */
	private int count;

	/**
	 * Guarded by Holders.
	 */
	private T value;

	protected ReferenceCounted(String id, Supplier<T> factory, Consumer<T> closer) {
		super();
		this.id = id;
		this.factory = factory;
		this.closer = closer;
	}

	/**
	 * Add a reference; the first one creates the instance.
	 * 
	 * @return The instance.
	 */
	public T acquire() {
		synchronized (Holders) {
			if (count == 0) {
				value = factory.get();
			}
			count++;
			return value;
		}
	}

	/**
	 * @return The instance, or null when no reference is held.
	 */
	public T get() {
		synchronized (Holders) {
			return value;
		}
	}

	/**
	 * Release a reference; the last one closes the instance.
	 * 
	 * @param instance
	 *            The instance got from {@link #acquire()}, may be null. The count does not depend
	 *            on it.
	 */
	public void release(T instance) {
		T toClose;
		synchronized (Holders) {
			count--;
			if (count > 0) {
				return;
			}
			toClose = value;
			value = null;
			Holders.remove(id, this);
		}
		closer.accept(toClose);
	}

}
