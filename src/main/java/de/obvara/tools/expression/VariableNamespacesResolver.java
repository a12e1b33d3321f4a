package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.variable.IVariableNamespace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide variables: others define them through {@link #putVariable}, and a name
 * resolves to the value defined last under it.
 */
public class VariableNamespacesResolver implements IStringEvaluator, IVariableNamespace {

	private static final Map<String, String> variables = new ConcurrentHashMap<>();

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = variables.get(expression);
		if (value == null) {
			throw new EvaluationException("no variable '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	@Override
	public void putVariable(String name, String value) {
		variables.put(name, value);
	}
}
