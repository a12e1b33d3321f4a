package de.obvara.tools.session;

/**
 * Provides the current session. One provider is installed for the whole application.
 */
public abstract class SessionProvider {

	private static volatile SessionProvider Active;

	/**
	 * @return The installed provider, or null.
	 */
	public static SessionProvider get() {
		return Active;
	}

	public static void set(SessionProvider provider) {
		Active = provider;
	}

	/**
	 * @return The current session, or null.
	 */
	public abstract ISession getSession();

}
