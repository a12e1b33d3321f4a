package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
		this.resolvers = new CopyOnWriteArrayList<>(resolvers);
	}

	/**
	 * Appends resolver, so it is asked after those already there.
	 */
	public void addResolver(IStringEvaluator resolver) {
		resolvers.add(resolver);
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
