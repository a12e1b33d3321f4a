/*
 * A call handed to a functor, whose args are read through getArgs.
 */
package de.obvara.tools.functor;

public interface IFunctorCall {

	IArgs getArgs();
}
