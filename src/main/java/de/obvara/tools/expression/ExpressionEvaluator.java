package de.obvara.tools.expression;

import java.util.EnumMap;
import java.util.Map;

/**
 * The process-wide expression evaluators, one per {@link Mode}. A mode without an installed
 * evaluator resolves no namespace at all.
 */
public class ExpressionEvaluator {

	private static final Map<Mode, IStringEvaluator> evaluators = new EnumMap<>(Mode.class);

	public static IStringEvaluator get(Mode mode) {
		IStringEvaluator evaluator = evaluators.get(mode);
		return evaluator == null ? MapResolver.createStrict() : evaluator;
	}

	/**
	 * Installs evaluator for mode, replacing the one installed before.
	 */
	public static void set(Mode mode, IStringEvaluator evaluator) {
		evaluators.put(mode, evaluator);
	}

	private ExpressionEvaluator() {
	}
}
