package de.obvara.tools.expression;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

/**
 * Resolves a name, or a path of names separated by ".", in the args given with the evaluation.
 */
public class DynamicArgsResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		Object value = ArgTools.getPath(args, expression);
		if (value == null) {
			throw new EvaluationException("no argument '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
