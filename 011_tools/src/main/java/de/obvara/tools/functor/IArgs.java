package de.obvara.tools.functor;

/**
 * The arguments of a call: an ordered sequence of bindings. A named binding is found by its name;
 * {@link #add(Object)} appends an unnamed one after those already there.
 */
public interface IArgs {

	void add(Object value);

	IArgs copy();

	/**
	 * @return the value bound to name, or null
	 */
	Object get(String name);

	/**
	 * Binds name to value, replacing the value of an existing binding of that name.
	 */
	void put(String name, Object value);
}
