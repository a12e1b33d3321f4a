/*
 * Serves one fixed object as a factory and ignores the args of each call.
 */
package de.obvara.tools.factory;

import de.obvara.tools.functor.IArgs;

/**
 * Gives the same object on every call.
 */
public class SimpleSingletonFactory<T> implements IFactory<T> {

	private final T object;

	private final Class<T> resultClass;

	public SimpleSingletonFactory(Class<T> resultClass, T object) {
		this.resultClass = resultClass;
		this.object = object;
	}

	@Override
	public T createInstance(IArgs args) {
		// The cast checks the object against resultClass on each call and throws
		// ClassCastException on a mismatch; null passes.
		return resultClass.cast(object);
	}

	public T getObject() {
		return object;
	}
}
