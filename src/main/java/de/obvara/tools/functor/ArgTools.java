package de.obvara.tools.functor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Typed reads from an {@link IArgs}. Each reader accepts a null args and then gives its default.
 */
public class ArgTools {

	/**
	 * A value that stands for "no binding": where a helper here would put it, nothing is put, and
	 * {@link #applyDeep} removes the binding instead.
	 */
	public static final Object UNDEFINED = new Object() {
		@Override
		public String toString() {
			return "UNDEFINED"; //$NON-NLS-1$
		}
	};

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Replaces the value of each named binding, in nested args too, by what function gives for
	 * it; a nested args is entered, not given to function. {@link #UNDEFINED} removes the binding.
	 */
	public static void applyDeep(IArgs args, Function<IArgs.IBinding, Object> function) {
		for (IArgs.IBinding binding : args) {
			if (binding.getName() == null) {
				continue;
			}
			if (binding.getValue() instanceof IArgs) {
				applyDeep((IArgs) binding.getValue(), function);
				continue;
			}
			Object value = function.apply(binding);
			if (value == UNDEFINED) {
				args.undefine(binding.getName());
			} else {
				args.put(binding.getName(), value);
			}
		}
	}

	public static IArgs createArgs() {
		return Args.create();
	}

	/**
	 * @return the value of name if it is an args, else defaultValue
	 */
	public static IArgs getArgs(IArgs args, String name, IArgs defaultValue) {
		Object value = args == null ? null : args.get(name);
		return value instanceof IArgs ? (IArgs) value : defaultValue;
	}

	public static Object getObject(IArgs args, String name, Object defaultValue) {
		Object value = args == null ? null : args.get(name);
		return value == null ? defaultValue : value;
	}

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

	/**
	 * @return the value of name as a URL, or defaultValue if there is none
	 * @throws URISyntaxException
	 *             if the value is no valid URI
	 * @throws MalformedURLException
	 *             if the value is no valid URL
	 */
	public static URL getUrlStrict(IArgs args, String name, URL defaultValue)
			throws URISyntaxException, MalformedURLException {
		Object value = args == null ? null : args.get(name);
		if (value == null) {
			return defaultValue;
		}
		return new URI(value.toString()).toURL();
	}

	/**
	 * Puts each named binding of from into to where to has no binding of that name; where both
	 * hold args, the nested ones are merged the same way. {@link #UNDEFINED} values are not put.
	 */
	public static void putAllIfAbsentDeep(IArgs to, IArgs from) {
		for (IArgs.IBinding binding : from) {
			String name = binding.getName();
			Object value = binding.getValue();
			if (name == null || value == UNDEFINED) {
				continue;
			}
			Object current = to.get(name);
			if (current == null) {
				to.put(name, value);
			} else if (current instanceof IArgs && value instanceof IArgs) {
				putAllIfAbsentDeep((IArgs) current, (IArgs) value);
			}
		}
	}

	/**
	 * Puts the value from supplier at path (as {@link #putPath}) if there is no value there yet.
	 * The supplier is asked only then; if it gives {@link #UNDEFINED}, nothing is put.
	 */
	public static void putPathIfAbsent(IArgs args, String path, Supplier<?> supplier) {
		if (getPath(args, path) != null) {
			return;
		}
		Object value = supplier.get();
		if (value != UNDEFINED) {
			putPath(args, path, value);
		}
	}

	/**
	 * @return the JSON object json as args: objects become args, arrays lists, and the other
	 *         values their Java form
	 * @throws IOException
	 *             if json is no JSON object
	 */
	public static IArgs toArgs(String json) throws IOException {
		return (IArgs) toArgsValue(MAPPER.readValue(json, Map.class));
	}

	/**
	 * @return value with each map, also within lists and maps, turned into args; lists are copied
	 *         with their elements turned the same way; other values as they are
	 */
	public static Object toArgsValue(Object value) {
		if (value instanceof Map) {
			IArgs args = Args.create();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				args.put(String.valueOf(entry.getKey()), toArgsValue(entry.getValue()));
			}
			return args;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(toArgsValue(element));
			}
			return list;
		}
		return value;
	}

	/**
	 * @return args as a map of its bindings, nested args and those within lists turned into maps
	 *         too; an unnamed binding is keyed by its position
	 */
	public static Map<String, Object> toJavaDeep(IArgs args) {
		Map<String, Object> map = new LinkedHashMap<>();
		int position = 0;
		for (IArgs.IBinding binding : args) {
			String name = binding.getName() == null ? String.valueOf(position) : binding.getName();
			map.put(name, toJavaValue(binding.getValue()));
			position++;
		}
		return map;
	}

	private static Object toJavaValue(Object value) {
		if (value instanceof IArgs) {
			return toJavaDeep((IArgs) value);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(toJavaValue(element));
			}
			return list;
		}
		return value;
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
