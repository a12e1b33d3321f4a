package de.obvara.tools.reflect;

import de.obvara.tools.functor.IArgs;

/**
 * An object that answers calls by method name itself.
 */
public interface IInvocationSupport {

	Object invoke(String name, IArgs args) throws MethodException;
}
