/*
 * Turns the message exception into a structured error result when the caller accepts JSON. The
 * "_accept" parameter overrides the Accept header. Other content types leave the result untouched,
 * so a later handler can produce one.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.http.common.HttpTools;
import de.obvara.tools.string.StringTools;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.http.Header;

public class ErrorResultArgsHandler extends CommonMessageHandler {

	public static final String PARAM_ACCEPT = "_accept"; //$NON-NLS-1$

	/**
	 * Builds the result as a map with a single "_error" entry. That entry holds the exception
	 * class name under both "_class" and "code", plus the localized message.
	 */
	protected IArgs createResultArgs(Exception exception) {
		IArgs responseObj = Args.create();
		IArgs errorObj = Args.create();
		errorObj.put("_class", exception.getClass().getName()); //$NON-NLS-1$
		errorObj.put("code", exception.getClass().getName()); //$NON-NLS-1$
		errorObj.put("message", exception.getLocalizedMessage()); //$NON-NLS-1$
		// Boolean.getBoolean reads a JVM system property, so the stack trace is added only when
		// that property is set to "true".
		if (Boolean.getBoolean("de.obvara.debug.exposeStackTrace")) {
			errorObj.put("stacktrace", ExceptionTools.getStackTraceString(exception)); //$NON-NLS-1$
		}
		responseObj.put("_error", errorObj); //$NON-NLS-1$
		return responseObj;
	}

	@Override
	public void handle(IMessage message) throws Exception {
		Header[] headers = message.getHeaders();
		HttpServletRequest request = message.getRequest();
		// check if we have a parameter "_accept"
		String contentType = request.getParameter(PARAM_ACCEPT);
		if (StringTools.isEmpty(contentType)) {
			contentType = HttpTools.getHeaderElementName(headers, "accept", null); //$NON-NLS-1$
		}
		// A substring match, so an Accept value such as "application/json, text/plain" also
		// selects the JSON error form.
		if (contentType != null && contentType.contains("application/json")) { //$NON-NLS-1$
			Exception exception = message.getException();
			IArgs responseObj = createResultArgs(exception);
			message.setResult(responseObj);
		}
	}

}
