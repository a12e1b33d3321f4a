package de.obvara.servlet.common;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import jakarta.servlet.ServletRequest;

/**
 * Resolves a name to the request attribute of that name. An attribute the request does not have
 * fails.
 */
public class ServletRequestAttributesResolver implements IStringEvaluator {

	private final ServletRequest request;

	public ServletRequestAttributesResolver(ServletRequest request) {
		super();
		this.request = request;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		Object value = request.getAttribute(expression);
		if (value == null) {
			throw new EvaluationException("can't evaluate '" + expression + "'");
		}
		return value;
	}
}
