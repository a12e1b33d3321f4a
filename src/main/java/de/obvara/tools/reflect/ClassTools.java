package de.obvara.tools.reflect;

public class ClassTools {

	/**
	 * Loads the class named className, which must be a type.
	 *
	 * @param classLoader
	 *            the class loader to load with; null for the {@link ClassLoaderTools#defaultClassLoader()}
	 * @throws ObjectCreationException
	 *             when the class is missing or is not a type
	 */
	public static Class<?> createClass(String className, Class<?> type, ClassLoader classLoader)
			throws ObjectCreationException {
		Class<?> clazz;
		try {
			clazz = Class.forName(className, true,
					classLoader == null ? ClassLoaderTools.defaultClassLoader() : classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new ObjectCreationException("class '" + className + "' not found", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!type.isAssignableFrom(clazz)) {
			throw new ObjectCreationException("class '" + className + "' is not a " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return clazz;
	}

	private ClassTools() {
	}
}
