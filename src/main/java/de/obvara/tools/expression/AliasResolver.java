package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.function.Function;

/**
 * Passes each expression through aliases before it asks resolver, so an alias name reaches the
 * resolver under the name it stands for.
 */
public class AliasResolver implements IStringEvaluator {

	private final IStringEvaluator resolver;

	private final Function<String, String> aliases;

	public AliasResolver(IStringEvaluator resolver, Function<String, String> aliases) {
		this.resolver = resolver;
		this.aliases = aliases;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		return resolver.evaluate(aliases.apply(expression), args);
	}
}
