/*
 * Answers only the expression "version", reading it from ApplicationComponent; the args are
 * ignored.
 */
package de.obvara.tools.application;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

/**
 * Resolves "version" to the version of the application.
 */
public class ApplicationResolver implements IStringEvaluator {

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		// Any other expression, and also "version" when getVersion returns null, falls through to
		// the EvaluationException below.
		if ("version".equals(expression)) { //$NON-NLS-1$
			String version = ApplicationComponent.get().getVersion();
			if (version != null) {
				return version;
			}
		}
		throw new EvaluationException("no application value '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
