package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves "namespace.name" (or "namespace:name") by passing name to the resolver registered for
 * namespace. The namespace ends at the first "." or ":". An expression without a registered
 * namespace goes to the exception resolver if one is set; in strict mode it fails otherwise.
 */
public class MapResolver implements IStringEvaluator {

	public static MapResolver createStrict() {
		return new MapResolver();
	}

	private final Map<String, IStringEvaluator> resolvers = new HashMap<>();

	private IStringEvaluator exceptionResolver;

	private MapResolver() {
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		int index = indexOfSeparator(expression);
		IStringEvaluator resolver = index < 0 ? null : resolvers.get(expression.substring(0, index));
		if (resolver == null) {
			if (exceptionResolver != null) {
				return exceptionResolver.evaluate(expression, args);
			}
			throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return resolver.evaluate(expression.substring(index + 1), args);
	}

	private int indexOfSeparator(String expression) {
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if (c == '.' || c == ':') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Registers resolver for namespace, replacing an earlier one.
	 *
	 * @return this, for chaining
	 */
	public MapResolver put(String namespace, IStringEvaluator resolver) {
		resolvers.put(namespace, resolver);
		return this;
	}

	/**
	 * Sets the resolver for the expressions that no registered namespace takes.
	 */
	public void setExceptionResolver(IStringEvaluator resolver) {
		this.exceptionResolver = resolver;
	}
}
