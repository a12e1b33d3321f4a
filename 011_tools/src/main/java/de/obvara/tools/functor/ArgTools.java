package de.obvara.tools.functor;

/**
 * Typed reads from an {@link IArgs}. Each reader accepts a null args and then gives its default.
 */
public class ArgTools {

	public static boolean getBool(IArgs args, String name, boolean defaultValue) {
		Object value = args == null ? null : args.get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(value.toString());
	}

	/**
	 * @param path
	 *            names separated by ".", each but the last naming a nested {@link IArgs}
	 * @return the value at path, or null when any step is missing
	 */
	public static Object getPath(IArgs args, String path) {
		Object current = args;
		for (String name : path.split("\\.")) { //$NON-NLS-1$
			if (!(current instanceof IArgs)) {
				return null;
			}
			current = ((IArgs) current).get(name);
		}
		return current;
	}

	public static String getString(IArgs args, String name, String defaultValue) {
		Object value = args == null ? null : args.get(name);
		if (value == null) {
			return defaultValue;
		}
		return value.toString();
	}

	private ArgTools() {
	}
}
