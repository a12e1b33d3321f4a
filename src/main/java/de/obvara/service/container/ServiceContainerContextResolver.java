/*
 * Resolves names against one service context: id, path, the four directory names as absolute path
 * strings, containerId for the owning container's id, and "param."-prefixed init parameters. Any
 * other name throws an evaluation error.
 */
package de.obvara.service.container;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

public class ServiceContainerContextResolver implements IStringEvaluator {

	private final ServiceContainerContext context;

	public ServiceContainerContextResolver(ServiceContainerContext context) {
		super();
		this.context = context;
	}

	@Override
	public Object evaluate(String expression, IArgs args)
			throws EvaluationException {
		if ("id".equals(expression)) {
			return context.getId();
		} else if ("path".equals(expression)) {
			return context.getPath();
		} else if ("basedir".equals(expression)) {
			return context.getBaseDir().getAbsolutePath();
		} else if ("workingdir".equals(expression)) {
			return context.getWorkingDir().getAbsolutePath();
		} else if ("profiledir".equals(expression)) {
			return context.getProfileDir().getAbsolutePath();
		} else if ("tempdir".equals(expression)) {
			return context.getTempDir().getAbsolutePath();
		} else if ("containerId".equals(expression)) {
			return context.getServiceContainerContainer().getId();
		} else if (expression.startsWith("param.")) {
			// substring(6) strips "param.", so "param.mode" reads init parameter "mode" of this
			// context.
			String name = expression.substring(6);
			return context.getInitParameter(name);
		}
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}

}
