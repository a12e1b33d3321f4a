/*
 * Does the work of one call, giving a T or throwing FunctorException.
 */
package de.obvara.tools.functor;

public interface IFunctor<T> {

	T perform(IFunctorCall call) throws FunctorException;
}
