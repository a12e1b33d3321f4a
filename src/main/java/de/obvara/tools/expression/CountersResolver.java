package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resolves a name to the next value of the process-wide counter of that name: 1 the first time,
 * then 2, 3 and so on.
 */
public class CountersResolver implements IStringEvaluator {

	private static final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		return counters.computeIfAbsent(expression, name -> new AtomicLong()).incrementAndGet();
	}
}
