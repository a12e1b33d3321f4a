package de.obvara.servlet.common;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import jakarta.servlet.ServletRequest;

/**
 * Resolves a name to the (first) value of the request parameter of that name. A parameter the
 * request does not have fails.
 */
public class ServletRequestParamsResolver implements IStringEvaluator {

	private final ServletRequest request;

	public ServletRequestParamsResolver(ServletRequest request) {
		super();
		this.request = request;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = request.getParameter(expression);
		if (value == null) {
			throw new EvaluationException("can't evaluate '" + expression + "'");
		}
		return value;
	}
}
