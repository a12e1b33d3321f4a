/*
 * Renders the message exception as a plain text UTF-8 result, unless an earlier handler already
 * set one. The first line is the class name and localized message separated by ";". The stack
 * trace follows only when the system property is "true".
 */
package de.obvara.service.servlet.sif;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorResultStringHandler extends CommonMessageHandler {

	public static final String HEADER_ENCODING = "text/plain; charset=UTF-8"; //$NON-NLS-1$

	public static final String HEADER_CHARSET = "UTF-8"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		// Relies on handler order: ErrorResultArgsHandler, for example, sets a JSON result that
		// this check preserves.
		if (message.getResult() != null) {
			// some previous handler did provide a result, so skip
			return;
		}
		Exception exception = message.getException();
		//
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print(exception.getClass().getName());
		pw.print(";"); //$NON-NLS-1$
		// A null localized message is printed as "null", e.g.
		// "java.lang.NullPointerException;null".
		pw.print(exception.getLocalizedMessage());
		pw.println();
		if (Boolean.getBoolean("de.obvara.debug.exposeStackTrace")) { //$NON-NLS-1$
			exception.printStackTrace(pw);
		}
		//
		String exceptionString = sw.toString();
		message.setResult(exceptionString);
		//
		// return as appropriate plain text and utf-8
		//
		message.getResponse().setContentType(HEADER_ENCODING);
		message.getResponse().setCharacterEncoding(HEADER_CHARSET);
	}

}
