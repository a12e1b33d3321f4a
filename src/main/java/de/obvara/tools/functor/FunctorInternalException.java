package de.obvara.tools.functor;

/**
 * A functor could not be run: it could not be found, built or reached.
 */
public class FunctorInternalException extends FunctorException {

	private static final long serialVersionUID = 1L;

	public FunctorInternalException(String message) {
		super(message);
	}

	public FunctorInternalException(Throwable cause) {
		super(cause);
	}
}
