package de.obvara.tools.functor;

/**
 * A call of a functor on a receiver, which may be null, with its args.
 */
public class FunctorCall implements IFunctorCall {

	private final IArgs args;

	private final Object receiver;

	public FunctorCall(Object receiver, IArgs args) {
		this.receiver = receiver;
		this.args = args;
	}

	@Override
	public IArgs getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return "FunctorCall[" + receiver + ", " + args + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
