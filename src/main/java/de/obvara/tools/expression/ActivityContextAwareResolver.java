package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import org.slf4j.MDC;

/**
 * Resolves a name to the value the current activity has put under that name into the logging
 * context of its thread ({@link MDC}), for example "containerId".
 */
public class ActivityContextAwareResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = MDC.get(expression);
		if (value == null) {
			throw new EvaluationException("no context value '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
