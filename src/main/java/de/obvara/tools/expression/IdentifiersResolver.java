package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.UUID;

/**
 * Resolves "uuid" to a new random UUID on each evaluation.
 */
public class IdentifiersResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if ("uuid".equals(expression)) { //$NON-NLS-1$
			return UUID.randomUUID().toString();
		}
		throw new EvaluationException("no identifier '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
