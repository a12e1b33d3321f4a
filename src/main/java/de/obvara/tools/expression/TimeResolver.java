package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Resolves "millis" to the current time in milliseconds, and "uniquemillis" to the same unless
 * that was given before in this process, in which case the next greater value not given yet.
 */
public class TimeResolver implements IStringEvaluator {

	private static long lastUnique;

	private static synchronized long nextUnique() {
		lastUnique = Math.max(lastUnique + 1, System.currentTimeMillis());
		return lastUnique;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if ("millis".equals(expression)) { //$NON-NLS-1$
			return System.currentTimeMillis();
		}
		if ("uniquemillis".equals(expression)) { //$NON-NLS-1$
			return nextUnique();
		}
		throw new EvaluationException("no time value '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
