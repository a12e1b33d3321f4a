package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Evaluates a string expression, for example a name within a namespace or a template.
 */
public interface IStringEvaluator {

	/**
	 * @throws EvaluationException
	 *             when the expression is not known to this evaluator
	 */
	Object evaluate(String expression, IArgs args) throws EvaluationException;
}
