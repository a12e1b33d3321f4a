/*
 * Serves every message of a bundle, resolved in the requested language, as a JSON args tree at GET
 * /v1/nls/messages/{language}. The locale is pushed onto the NlsContext before the bundle is read
 * and popped afterwards, so every lookup in between uses it.
 */
package de.obvara.cloudsuite.gears.fsm.service.nls;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.jaxrs.ServiceImplementor;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageBundleFactory;
import de.obvara.tools.nls.NlsContext;
import de.obvara.tools.reflect.ClassLoaderTools;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Path("/v1/nls")
@Component
@ServiceImplementor
public class SvcNLS {

	@GET
	@Path("/messages/{language}")
	@Produces(MediaType.APPLICATION_JSON)
	public IArgs getNLS(@PathParam("language") String language, @QueryParam("baseName") String baseName) {

		// For example, "de-DE" yields German as used in Germany.
		Locale locale = Locale.forLanguageTag(language);
		NlsContext.get().pushLocale(locale);
		try {
			IArgs messages = Args.create();
			// A missing baseName query parameter becomes the empty string before the bundle
			// lookup.
			if (baseName == null)
				baseName = "";
			IMessageBundle messageBundle = MessageBundleFactory.get().getMessageBundle(baseName,
					ClassLoaderTools.defaultClassLoader());

			for (String key : messageBundle.getCodes()) {
				String message = messageBundle.getString(key);
				// Each message is stored in the result under its bundle key.
				ArgTools.putPath(messages, key, message);
			}
			return messages;
		} finally {
			// This runs even when loading fails, which keeps the context's locale stack balanced.
			NlsContext.get().popLocale();
		}
	}
}
