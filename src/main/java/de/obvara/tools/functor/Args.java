/*
 * Stores call arguments as an ordered list of bindings, named or unnamed. Lookup by name scans the
 * list and takes the first match. put changes a found binding in place and otherwise appends.
 * undefine removes the binding, which shifts the index of every later one.
 */
package de.obvara.tools.functor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Args implements IArgs {

	/**
	 * Every binding of an Args is defined.
	 */
	public static class Binding implements IBinding {

		private final String name;

		private Object value;

		public Binding(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public boolean isDefined() {
			return true;
		}
	}

	public static Args create() {
		return new Args();
	}

	private final List<Binding> bindings = new ArrayList<>();

	public Args() {
	}

	@Override
	public void add(Object value) {
		bindings.add(new Binding(null, value));
	}

	@Override
	public Iterator<IBinding> bindings() {
		// Iterates a snapshot of the list, so put or undefine during iteration cannot break it,
		// though in-place value changes still show through the shared bindings.
		return new ArrayList<IBinding>(bindings).iterator();
	}

	@Override
	public IArgs copy() {
		Args result = new Args();
		for (Binding binding : bindings) {
			// Fresh Binding objects keep put on the copy from reaching the original; the values
			// themselves are shared.
			result.bindings.add(new Binding(binding.name, binding.value));
		}
		return result;
	}

	private Binding find(String name) {
		for (Binding binding : bindings) {
			if (name.equals(binding.name)) {
				return binding;
			}
		}
		return null;
	}

	@Override
	public Object get(String name) {
		Binding binding = find(name);
		return binding == null ? null : binding.value;
	}

	@Override
	public Object get(int index) {
		return bindings.get(index).value;
	}

	@Override
	public void put(String name, Object value) {
		Binding binding = find(name);
		if (binding == null) {
			bindings.add(new Binding(name, value));
		} else {
			// Position is kept: put("a",1), add(2), put("a",3) gives {a=3, 2}.
			binding.value = value;
		}
	}

	@Override
	public int size() {
		return bindings.size();
	}

	@Override
	public void undefine(String name) {
		Binding binding = find(name);
		if (binding != null) {
			bindings.remove(binding);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Binding binding : bindings) {
			// A length above 1 means a binding is already written, so the comma goes before every
			// binding but the first.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			if (binding.name != null) {
				sb.append(binding.name).append('=');
			}
			sb.append(binding.value);
		}
		return sb.append('}').toString();
	}
}
