/*
 * Resolves id, containerId and "param."-prefixed init parameters against one decorator. Unlike the
 * context resolver it knows no path or directory names, and any other name throws an evaluation
 * error.
 */
package de.obvara.service.container;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

public class ServiceContainerDecoratorResolver implements IStringEvaluator {

	private ServiceContainerDecorator decorator;

	public ServiceContainerDecoratorResolver(ServiceContainerDecorator decorator) {
		super();
		this.decorator = decorator;
	}

	@Override
	public Object evaluate(String expression, IArgs args)
			throws EvaluationException {
		if ("id".equals(expression)) {
			return decorator.getId();
		} else if ("containerId".equals(expression)) {
			return decorator.getServiceContainerContainer().getId();
		} else if (expression.startsWith("param.")) {
			// Strips "param.", so "param.level" reads the decorator's "level" parameter.
			String name = expression.substring(6);
			return decorator.getInitParameter(name);
		}
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}

}
