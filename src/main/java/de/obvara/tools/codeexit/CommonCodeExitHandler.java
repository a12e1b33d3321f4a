package de.obvara.tools.codeexit;

import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorInternalException;
import de.obvara.tools.functor.IFunctorCall;

/**
 * Runs the code exits of one type. A {@link CodeExit} names its handler class as its type.
 */
public abstract class CommonCodeExitHandler {

	/**
	 * @throws FunctorException
	 *             when the code exit has no source
	 */
	protected void checkCodeExitSource(CodeExit codeExit) throws FunctorException {
		String source = codeExit.getSource();
		if (source == null || source.isEmpty()) {
			throw new FunctorInternalException("code exit of type '" + codeExit.getType() + "' has no source"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return whether the source of the code exit is there to run; true here
	 */
	protected boolean exists(CodeExit codeExit) {
		return true;
	}

	public abstract Object perform(CodeExit codeExit, IFunctorCall call) throws FunctorException;
}
