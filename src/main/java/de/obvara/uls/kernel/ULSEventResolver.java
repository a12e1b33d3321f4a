/*
 * Resolves three names inside expressions on an event, each to a resolver built by the event's
 * request.
 */
package de.obvara.uls.kernel;

import de.obvara.tools.expression.ContainerResolver;
import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.functor.IArgs;

public class ULSEventResolver extends ContainerResolver {

	final private ULSEvent event;

	public ULSEventResolver(ULSEvent event) {
		super();
		this.event = event;
	}

	@Override
	protected Object basicEvaluate(String expression, IArgs args)
			throws EvaluationException {
		if ("params".equals(expression)) {
			return event.getRequest().createRequestParamsResolver();
		}
		if ("attributes".equals(expression)) {
			return event.getRequest().createRequestAttributesResolver();
		}
		if ("request".equals(expression)) {
			return event.getRequest().createRequestResolver();
		}
		// Any other name fails, so unknown expressions surface as evaluation errors.
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}
}
