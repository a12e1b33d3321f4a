package de.obvara.tools.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the evaluators attached to the current thread, most recent last. Each attach must be
 * matched by a detach of the same evaluator on the same thread.
 */
public class ThreadContextAwareResolver {

	private static final ThreadLocal<List<IStringEvaluator>> attached = new ThreadLocal<>();

	public static void attach(IStringEvaluator evaluator) {
		List<IStringEvaluator> evaluators = attached.get();
		if (evaluators == null) {
			evaluators = new ArrayList<>();
			attached.set(evaluators);
		}
		evaluators.add(evaluator);
	}

	/**
	 * Removes the most recent attachment of evaluator from the current thread.
	 */
	public static void detach(IStringEvaluator evaluator) {
		List<IStringEvaluator> evaluators = attached.get();
		if (evaluators == null) {
			return;
		}
		for (int i = evaluators.size() - 1; i >= 0; i--) {
			if (evaluators.get(i) == evaluator) {
				evaluators.remove(i);
				break;
			}
		}
		if (evaluators.isEmpty()) {
			attached.remove();
		}
	}
}
