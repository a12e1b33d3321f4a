package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.List;

/**
 * Asks its resolvers in turn; the first that does not fail gives the value, so an earlier
 * resolver hides the names of the later ones.
 */
public class ScopedResolver implements IStringEvaluator {

	public static ScopedResolver create(IStringEvaluator... resolvers) {
		return new ScopedResolver(resolvers);
	}

	private final List<IStringEvaluator> resolvers;

	private ScopedResolver(IStringEvaluator[] resolvers) {
		this.resolvers = List.of(resolvers);
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		for (IStringEvaluator resolver : resolvers) {
			try {
				return resolver.evaluate(expression, args);
			} catch (EvaluationException e) {
				// try the next one
			}
		}
		throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
