package de.obvara.tools.functor;

import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reflect.ObjectTools;

public class FunctorTools {

	/**
	 * Performs the functor that name denotes: the class name of an {@link IFunctor}, created anew
	 * for the call.
	 */
	public static Object perform(String name, IArgs args) throws FunctorException {
		IFunctor<?> functor;
		try {
			functor = (IFunctor<?>) ObjectTools.createObject(name, IFunctor.class,
					FunctorTools.class.getClassLoader());
		} catch (ObjectCreationException e) {
			throw new FunctorInternalException(e);
		}
		return functor.perform(new FunctorCall(null, args));
	}

	private FunctorTools() {
	}
}
