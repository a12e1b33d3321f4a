package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the evaluators attached to the current thread, most recent last. Each attach must be
 * matched by a detach of the same evaluator on the same thread. As an evaluator it asks the
 * evaluators attached to the calling thread, most recent first; the first that does not fail
 * gives the value.
 */
public class ThreadContextAwareResolver implements IStringEvaluator {

	private static final ThreadLocal<List<IStringEvaluator>> attached = new ThreadLocal<>();

	public static void attach(IStringEvaluator evaluator) {
		List<IStringEvaluator> evaluators = attached.get();
		if (evaluators == null) {
			evaluators = new ArrayList<>();
			attached.set(evaluators);
		}
		evaluators.add(evaluator);
	}

	public ThreadContextAwareResolver() {
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		List<IStringEvaluator> evaluators = attached.get();
		if (evaluators != null) {
			for (int i = evaluators.size() - 1; i >= 0; i--) {
				try {
					return evaluators.get(i).evaluate(expression, args);
				} catch (EvaluationException e) {
					// try the next one
				}
			}
		}
		throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Removes the most recent attachment of evaluator from the current thread.
	 */
	public static void detach(IStringEvaluator evaluator) {
		List<IStringEvaluator> evaluators = attached.get();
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
