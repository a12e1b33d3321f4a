/*
 * Copies every request parameter into the message arguments, using the parameter name as an
 * ArgTools path.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.functor.ArgTools;

import java.util.Enumeration;

public class RequestArgsAddParametersHandler extends CommonMessageHandler {

	public RequestArgsAddParametersHandler() {
		super();
	}

	@Override
	public void handle(IMessage message) throws Exception {
		Enumeration<String> enumNames;
		enumNames = message.getRequest().getParameterNames();
		while (enumNames.hasMoreElements()) {
			String name = enumNames.nextElement();
			// getParameter returns only the first value of a multi-valued parameter.
			Object value = message.getRequest().getParameter(name);
			ArgTools.putPath(message.getArgs(), name, value);
		}
	}

}
