package de.obvara.tools.reflect;

public class ClassLoaderTools {

	/**
	 * @return the context class loader of the current thread, or the one that loaded the tools if
	 *         there is none
	 */
	public static ClassLoader defaultClassLoader() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return classLoader == null ? ClassLoaderTools.class.getClassLoader() : classLoader;
	}

	private ClassLoaderTools() {
	}
}
