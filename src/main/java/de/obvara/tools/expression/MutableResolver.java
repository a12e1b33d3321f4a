package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

/**
 * Asks resolver first and then the namespaces declared by {@link ExpressionDefinition}s, which
 * may be declared at any time, also after this resolver was built.
 */
public class MutableResolver implements IStringEvaluator {

	private final IStringEvaluator resolver;

	public MutableResolver(IStringEvaluator resolver) {
		this.resolver = resolver;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		try {
			return resolver.evaluate(expression, args);
		} catch (EvaluationException e) {
			return ExpressionDefinition.evaluateDefined(expression, args, e);
		}
	}
}
