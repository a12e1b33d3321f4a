/*
 * Answers the names available under "config" for one ServiceContainerService: fixed keys for its
 * id, path, container id and directories, "param." followed by a name for an init parameter, and
 * "__" for an empty string. Any other expression throws an EvaluationException.
 */
package de.obvara.service.container;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

public class ServiceContainerServiceResolver implements IStringEvaluator {
	private final ServiceContainerService service;

	public ServiceContainerServiceResolver(ServiceContainerService service) {
		super();
		this.service = service;
	}

	public Object evaluate(String expression, IArgs args)
			throws EvaluationException {
		// Exact keys are tested before the "param." prefix, so a name like "id" is never read as a
		// parameter.
		if ("id".equals(expression)) {
			return service.getId();
		} else if ("path".equals(expression)) {
			return service.getPath();
		} else if ("basedir".equals(expression)) {
			return service.getBaseDir().getAbsolutePath();
		} else if ("workingdir".equals(expression)) {
			return service.getWorkingDir().getAbsolutePath();
		} else if ("profiledir".equals(expression)) {
			return service.getProfileDir().getAbsolutePath();
		} else if ("tempdir".equals(expression)) {
			return service.getTempDir().getAbsolutePath();
		} else if ("containerId".equals(expression)) {
			return service.getServiceContainerContainer().getId();
		} else if (expression.startsWith("param.")) {
			// For "param.port" this looks up the init parameter "port" and returns whatever
			// getInitParameter gives, including null.
			String name = expression.substring("param.".length());
			return service.getInitParameter(name);
		} else if ("__".equals(expression)) {
			return "";
		} else {
			throw new EvaluationException("can't evaluate '" + expression + "'");
		}
	}
}
