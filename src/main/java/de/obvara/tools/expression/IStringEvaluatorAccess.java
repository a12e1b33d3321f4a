package de.obvara.tools.expression;

/**
 * An object whose string evaluator can be set.
 */
public interface IStringEvaluatorAccess {

	void setStringEvaluator(IStringEvaluator evaluator);
}
