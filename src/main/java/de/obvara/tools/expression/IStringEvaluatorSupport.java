package de.obvara.tools.expression;

/**
 * An object that offers a string evaluator for its own names.
 */
public interface IStringEvaluatorSupport {

	IStringEvaluator getStringEvaluator();
}
