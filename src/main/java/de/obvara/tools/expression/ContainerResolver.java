package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Resolves dotted names: "a.b.c" asks {@link #basicEvaluate} for "a" and, if the value is itself
 * an evaluator, asks it for "b.c".
 */
public abstract class ContainerResolver implements IStringEvaluator {

	protected ContainerResolver() {
		super();
	}

	/**
	 * @return The value of a single name.
	 * @throws EvaluationException
	 *             when the name is not known
	 */
	protected abstract Object basicEvaluate(String expression, IArgs args) throws EvaluationException;

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		int index = expression.indexOf('.');
		if (index < 0) {
			return basicEvaluate(expression, args);
		}
		Object value = basicEvaluate(expression.substring(0, index), args);
		if (!(value instanceof IStringEvaluator)) {
			throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ((IStringEvaluator) value).evaluate(expression.substring(index + 1), args);
	}
}
