package de.obvara.tools.functor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

	/**
	 * Puts the entries of map into args. A map value becomes a nested args, merged into one that
	 * args already holds under that name.
	 */
	public static void putAllDeep(IArgs args, Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String name = String.valueOf(entry.getKey());
			Object value = entry.getValue();
			if (value instanceof Map) {
				Object current = args.get(name);
				IArgs nested = current instanceof IArgs ? (IArgs) current : Args.create();
				putAllDeep(nested, (Map<?, ?>) value);
				value = nested;
			}
			args.put(name, value);
		}
	}

	/**
	 * Puts value at path, names separated by ".". Each name but the last names a nested args,
	 * which is created (replacing any other value) when missing.
	 */
	public static void putPath(IArgs args, String path, Object value) {
		String[] names = path.split("\\."); //$NON-NLS-1$
		IArgs current = args;
		for (int i = 0; i < names.length - 1; i++) {
			Object next = current.get(names[i]);
			if (!(next instanceof IArgs)) {
				next = Args.create();
				current.put(names[i], next);
			}
			current = (IArgs) next;
		}
		current.put(names[names.length - 1], value);
	}

	public static String getString(IArgs args, String name, String defaultValue) {
		Object value = args == null ? null : args.get(name);
		if (value == null) {
			return defaultValue;
		}
		return value.toString();
	}

	/**
	 * @return one line "name = value" per binding, each starting with indent, without the
	 *         bindings named in excludes; unnamed bindings are shown by their position. "" if
	 *         nothing is printed.
	 */
	public static String toPrintString(IArgs args, String indent, String[] excludes) {
		List<String> excluded = Arrays.asList(excludes);
		StringBuilder sb = new StringBuilder();
		int position = 0;
		for (Iterator<IArgs.IBinding> it = args.bindings(); it.hasNext(); position++) {
			IArgs.IBinding binding = it.next();
			String name = binding.getName() == null ? String.valueOf(position) : binding.getName();
			if (excluded.contains(name)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(indent).append(name).append(" = ").append(binding.getValue()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private ArgTools() {
	}
}
