/*
 * Looks each expression up as a property name in the environment passed to the constructor; the
 * args are ignored.
 */
package de.obvara.spring.properties;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Resolves a name to the value of the Spring property of that name.
 */
public class PropertySourceResolver implements IStringEvaluator {

	private final ConfigurableEnvironment environment;

	public PropertySourceResolver(ConfigurableEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = environment.getProperty(expression);
		// A missing property fails with EvaluationException instead of returning null, while an
		// empty value still counts as present and is returned.
		if (value == null) {
			throw new EvaluationException("no property '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
