/*
 * Maps a fixed set of property names to the matching getter of the wrapped request, for use as a
 * string evaluator; the args parameter is not used. Names must match exactly, case included.
 */
package de.obvara.servlet.common;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import jakarta.servlet.ServletRequest;

/**
 * Resolves the properties of a request by name ("remoteAddr", "serverPort", ...). Any other name
 * fails.
 */
public class ServletRequestResolver implements IStringEvaluator {

	private final ServletRequest request;

	public ServletRequestResolver(ServletRequest request) {
		super();
		this.request = request;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if ("remoteAddr".equals(expression)) {
			return request.getRemoteAddr();
		} else if ("remoteHost".equals(expression)) {
			return request.getRemoteHost();
		} else if ("serverName".equals(expression)) {
			return request.getServerName();
		} else if ("serverPort".equals(expression)) {
			// serverPort and contentLength come back boxed as Integer; contentLength is -1 when
			// the length is not known.
			return request.getServerPort();
		} else if ("protocol".equals(expression)) {
			return request.getProtocol();
		} else if ("scheme".equals(expression)) {
			return request.getScheme();
		} else if ("contentType".equals(expression)) {
			return request.getContentType();
		} else if ("contentLength".equals(expression)) {
			return request.getContentLength();
		} else if ("characterEncoding".equals(expression)) {
			return request.getCharacterEncoding();
		}
		// Any other name, null included, ends here, since each equals check is false for it.
		throw new EvaluationException("can't evaluate '" + expression + "'");
	}
}
