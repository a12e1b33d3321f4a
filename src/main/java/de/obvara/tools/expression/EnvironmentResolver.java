package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Resolves a name to the value of the environment variable of that name.
 */
public class EnvironmentResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = System.getenv(expression);
		if (value == null) {
			throw new EvaluationException("no environment variable '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
