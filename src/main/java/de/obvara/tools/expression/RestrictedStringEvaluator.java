package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.regex.Pattern;

/**
 * Passes an expression to evaluator only if it matches the allow pattern and does not match the
 * block pattern, each as a whole; a null pattern does not restrict. Other expressions fail.
 */
public class RestrictedStringEvaluator implements IStringEvaluator {

	private final IStringEvaluator evaluator;

	private final Pattern allow;

	private final Pattern block;

	public RestrictedStringEvaluator(IStringEvaluator evaluator, Pattern allow, Pattern block) {
		this.evaluator = evaluator;
		this.allow = allow;
		this.block = block;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if ((allow != null && !allow.matcher(expression).matches())
				|| (block != null && block.matcher(expression).matches())) {
			throw new EvaluationException("'" + expression + "' is not allowed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return evaluator.evaluate(expression, args);
	}
}
