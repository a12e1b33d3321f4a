/*
 * Answers built-in system messages in the request chain before any service is invoked. handle
 * checks the "_name" argument, answers ":ping" with "success" and ":console" with the page from
 * createConsole, then throws Break to stop the chain.
 */
package de.obvara.service.servlet.sif;

import de.obvara.service.container.IServiceContainerService;
import de.obvara.tools.adapter.AdapterTools;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.locator.ILocatorFactory;
import de.obvara.tools.result.LocatorBasedResult;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSystemMessageHandler extends
		CommonMessageHandler {

	private final static Logger Log = LoggerFactory
			.getLogger(RequestSystemMessageHandler.class);

	/**
	 * Looks up a locator factory as an adapter of the servlet's service container and returns
	 * console.html as an HTML result; a missing factory, a missing file or an IOException each
	 * give the string "console not found" instead.
	 */
	protected Object createConsole(IMessage message) {
		IServiceContainerService serviceContainerService = message.getServlet()
				.getServiceContainerService();
		ILocatorFactory locatorFactory = (ILocatorFactory) AdapterTools.getAdapter(
				serviceContainerService, ILocatorFactory.class, null);
		if (locatorFactory == null) {
			// todo i18n
			return "console not found";
		}
		try {
			ILocator locator = locatorFactory.createLocator("console.html");
			if (locator == null || !locator.exists()) {
				// todo i18n
				return "console not found";
			}
			return new LocatorBasedResult("text/html", locator);
		} catch (IOException e) {
			// todo i18n
			return "console not found";
		}
	}

	@Override
	public void handle(IMessage message) throws Exception {
		String name = (String) message.getArgs().get("_name");
		if (name != null && name.startsWith("_OnSystem")) {
			Log.debug("SIF system message {}", name);
			if (name.endsWith(":ping")) {
				message.setResult("success");
			} else if (name.endsWith(":console")) {
				message.setResult(createConsole(message));
			}
			// Any name with the "_OnSystem" prefix ends the chain here, even with an unknown
			// suffix, which leaves the result unchanged.
			throw new Break();
		}
	}
}
