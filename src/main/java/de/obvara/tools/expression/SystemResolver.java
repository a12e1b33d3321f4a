package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Resolves a name to the value of the Java system property of that name.
 */
public class SystemResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = System.getProperty(expression);
		if (value == null) {
			throw new EvaluationException("no system property '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
