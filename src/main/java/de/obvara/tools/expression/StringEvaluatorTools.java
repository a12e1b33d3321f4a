package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

public class StringEvaluatorTools {

	/**
	 * @return value evaluated by evaluator if it is a string, else value as it is
	 */
	public static Object evaluate(IStringEvaluator evaluator, Object value, IArgs args)
			throws EvaluationException {
		if (value instanceof String) {
			return evaluator.evaluate((String) value, args);
		}
		return value;
	}

	private StringEvaluatorTools() {
	}
}
