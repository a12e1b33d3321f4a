/*
 * Resolves the names id, basedir, workingdir, profiledir and tempdir, plus "param." lookups,
 * against a whole service container. Directory names return absolute path strings, and any other
 * name raises an evaluation error.
 */
package de.obvara.service.container;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

public class ServiceContainerContainerResolver implements IStringEvaluator {

	private CommonServiceContainer container;

	public ServiceContainerContainerResolver(CommonServiceContainer container) {
		super();
		this.container = container;
	}

	@Override
	public Object evaluate(String expression, IArgs args)
			throws EvaluationException {
		if ("id".equals(expression)) {
			return container.getId();
		} else if ("basedir".equals(expression)) {
			return container.getBaseDir().getAbsolutePath();
		} else if ("workingdir".equals(expression)) {
			return container.getWorkingDir().getAbsolutePath();
		} else if ("profiledir".equals(expression)) {
			return container.getProfileDir().getAbsolutePath();
		} else if ("tempdir".equals(expression)) {
			return container.getTempDir().getAbsolutePath();
		} else if (expression.startsWith("param.")) {
			// Drops the six-character "param." prefix, so "param.port" reads init parameter
			// "port".
			String name = expression.substring(6);
			return container.getInitParameter(name);
		}
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}

}
