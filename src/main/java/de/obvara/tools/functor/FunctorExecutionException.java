package de.obvara.tools.functor;

/**
 * The code behind a functor failed while it ran.
 */
public class FunctorExecutionException extends FunctorException {

	private static final long serialVersionUID = 1L;

	public FunctorExecutionException(Throwable cause) {
		super(cause);
	}
}
