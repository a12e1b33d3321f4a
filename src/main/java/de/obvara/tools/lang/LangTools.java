package de.obvara.tools.lang;

import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Helpers for values made of args, lists and maps.
 */
public class LangTools {

	/**
	 * Replaces each value within args, lists and maps by what function gives for it (in a binding
	 * without a name); value itself if it is none of these. Args, lists and maps are changed in
	 * place.
	 *
	 * @return value, or what function gives for it
	 */
	@SuppressWarnings("unchecked")
	public static Object applyDeep(Object value, Function<IArgs.IBinding, Object> function) {
		if (value instanceof IArgs) {
			IArgs args = (IArgs) value;
			for (IArgs.IBinding binding : args) {
				if (binding.getName() != null) {
					args.put(binding.getName(), applyDeep(binding.getValue(), function));
				}
			}
			return args;
		}
		if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, applyDeep(list.get(i), function));
			}
			return list;
		}
		if (value instanceof Map) {
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				entry.setValue(applyDeep(entry.getValue(), function));
			}
			return value;
		}
		return function.apply(new Args.Binding(null, value));
	}

	/**
	 * @return a copy of value in which args, lists and maps are copied deeply; other values are
	 *         shared
	 */
	public static Object copyDeep(Object value) {
		if (value instanceof IArgs) {
			IArgs copy = ((IArgs) value).copy();
			for (Iterator<IArgs.IBinding> it = copy.bindings(); it.hasNext();) {
				IArgs.IBinding binding = it.next();
				if (binding.getName() != null) {
					copy.put(binding.getName(), copyDeep(binding.getValue()));
				}
			}
			return copy;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(copyDeep(element));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(entry.getKey(), copyDeep(entry.getValue()));
			}
			return map;
		}
		return value;
	}

	private LangTools() {
	}
}
