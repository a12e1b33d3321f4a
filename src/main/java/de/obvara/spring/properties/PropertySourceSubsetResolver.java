package de.obvara.spring.properties;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Resolves a name to the value of the Spring property "&lt;prefix&gt;.&lt;name&gt;", so only the
 * properties under prefix can be reached. The environment is set by Spring, the resolver being a
 * bean.
 */
public class PropertySourceSubsetResolver implements IStringEvaluator, EnvironmentAware {

	private final String prefix;

	private Environment environment;

	public PropertySourceSubsetResolver(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String name = prefix + "." + expression; //$NON-NLS-1$
		String value = environment.getProperty(name);
		if (value == null) {
			throw new EvaluationException("no property '" + name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}
}
