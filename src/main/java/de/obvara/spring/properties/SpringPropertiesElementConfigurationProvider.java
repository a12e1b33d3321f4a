package de.obvara.spring.properties;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives access by name to the beans and properties of the Spring context: a name is resolved to
 * the bean of that name, else to the property of that name.
 */
public class SpringPropertiesElementConfigurationProvider
		implements IStringEvaluator, ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if (applicationContext.containsBean(expression)) {
			return applicationContext.getBean(expression);
		}
		String value = applicationContext.getEnvironment().getProperty(expression);
		if (value == null) {
			throw new EvaluationException("no bean or property '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
