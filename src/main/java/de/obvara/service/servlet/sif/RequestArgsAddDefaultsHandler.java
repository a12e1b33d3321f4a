/*
 * Fills the message arguments with standard entries before invocation. A map in "_content" is
 * merged into the arguments, and a locator there is exposed as "document". The request, response
 * and servlet are added, attachments are added if absent, and "_args" receives a copy of the
 * result.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.ILocator;

import java.util.List;
import java.util.Map;

/**
 * Add some basic arguments to the message
 * 
 * 
 */
public class RequestArgsAddDefaultsHandler extends CommonMessageHandler {

	public static final String ARG_REQUEST = "_request"; //$NON-NLS-1$

	public static final String ARG_RESPONSE = "_response"; //$NON-NLS-1$

	public static final String ARG_SERVLET = "_servlet"; //$NON-NLS-1$

	public static final String ARG_ARGS = "_args"; //$NON-NLS-1$

	public static final String ARG_DOCUMENT = "document"; //$NON-NLS-1$

	public static final String ARG_ATTACHMENTS = "attachments"; //$NON-NLS-1$

	@Override
	public void handle(IMessage message) throws Exception {
		IArgs args = message.getArgs();
		if (args.get("_content") instanceof Map) {//$NON-NLS-1$
			// Merges a decoded map body into the arguments, so keys of the body overwrite
			// parameters already added under the same names.
			ArgTools.putAllDeep(args, (Map) args.get("_content"));//$NON-NLS-1$
		}
		args.put(ARG_REQUEST, message.getRequest());
		args.put(ARG_RESPONSE, message.getResponse());
		args.put(ARG_SERVLET, message.getServlet());
		if (args.get("_content") instanceof ILocator) {//$NON-NLS-1$
			args.put(ARG_DOCUMENT, args.get("_content"));
		}
		// Attachments already supplied as an argument are left alone; only a missing or null entry
		// is filled from AttachmentTools.
		if (args.get(ARG_ATTACHMENTS) == null) {
			List<Attachment> attachments = AttachmentTools.getAttachments();
			args.put(ARG_ATTACHMENTS, attachments);
		}
		// The copy is taken after all other entries are set and before "_args" itself is added.
		args.put(ARG_ARGS, args.copy());
	}
}
