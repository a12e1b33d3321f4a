package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Declares a namespace: "namespace.name" (or "namespace:name") is resolved by passing name to
 * resolver. A definition takes effect when it is created, replacing an earlier one of the same
 * namespace, and is seen by every {@link MutableResolver}.
 */
public class ExpressionDefinition {

	private static final Map<String, IStringEvaluator> definitions = new ConcurrentHashMap<>();

	/**
	 * Resolves expression with the namespace declared for it.
	 *
	 * @param failure
	 *            thrown if no namespace is declared for expression
	 */
	static Object evaluateDefined(String expression, IArgs args, EvaluationException failure)
			throws EvaluationException {
		int index = -1;
		for (int i = 0; i < expression.length() && index < 0; i++) {
			char c = expression.charAt(i);
			if (c == '.' || c == ':') {
				index = i;
			}
		}
		IStringEvaluator resolver = index < 0 ? null : definitions.get(expression.substring(0, index));
		if (resolver == null) {
			throw failure;
		}
		return resolver.evaluate(expression.substring(index + 1), args);
	}

	public ExpressionDefinition(String namespace, IStringEvaluator resolver) {
		definitions.put(namespace, resolver);
	}
}
