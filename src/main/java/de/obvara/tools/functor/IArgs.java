package de.obvara.tools.functor;

import java.util.Iterator;

/**
 * The arguments of a call: an ordered sequence of bindings. A named binding is found by its name;
 * {@link #add(Object)} appends an unnamed one after those already there.
 */
public interface IArgs extends Iterable<IArgs.IBinding> {

	/**
	 * One binding: a value with a name, or without one when added by {@link IArgs#add(Object)}.
	 */
	interface IBinding {

		/**
		 * @return the name, or null for an unnamed binding
		 */
		String getName();

		Object getValue();

		boolean isDefined();
	}

	void add(Object value);

	/**
	 * @return the bindings, in order
	 */
	Iterator<IBinding> bindings();

	IArgs copy();

	/**
	 * The bindings, in order, as {@link #bindings()} gives them.
	 */
	@Override
	default Iterator<IBinding> iterator() {
		return bindings();
	}

	/**
	 * @return the value bound to name, or null
	 */
	Object get(String name);

	/**
	 * @return the value of the binding at index, named or not
	 * @throws IndexOutOfBoundsException
	 *             if there is no such binding
	 */
	Object get(int index);

	/**
	 * Binds name to value, replacing the value of an existing binding of that name.
	 */
	void put(String name, Object value);

	/**
	 * @return the number of bindings
	 */
	int size();

	/**
	 * Removes the binding of name, if there is one.
	 */
	void undefine(String name);
}
