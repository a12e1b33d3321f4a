/*
 * Makes a T from given args, reporting failure as ObjectCreationException.
 */
package de.obvara.tools.factory;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;

public interface IFactory<T> {

	T createInstance(IArgs args) throws ObjectCreationException;
}
