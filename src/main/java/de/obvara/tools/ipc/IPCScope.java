package de.obvara.tools.ipc;

/**
 * The {@link IIPCScope} of the current thread.
 */
public final class IPCScope {

	private static final ThreadLocal<IIPCScope> Current = new ThreadLocal<IIPCScope>();

	/**
	 * @return The scope of the current thread, or null.
	 */
	public static IIPCScope lookup() {
		return Current.get();
	}

	/**
	 * @param scope
	 *            The scope of the current thread; null clears it.
	 */
	public static void set(IIPCScope scope) {
		if (scope == null) {
			Current.remove();
		} else {
			Current.set(scope);
		}
	}

	private IPCScope() {
	}

}
