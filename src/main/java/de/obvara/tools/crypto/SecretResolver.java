package de.obvara.tools.crypto;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

/**
 * The namespace of secrets. This application keeps no secrets to give, so every name fails to
 * resolve; a lenient template keeps such a tag as it is written.
 */
public class SecretResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		throw new EvaluationException("no secret '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
