/*
 * Copies entity length, content type and a file name onto the servlet response; it must run after
 * encoding, which sets the entity, and before sending, which writes the body.
 */
package de.obvara.service.servlet.sif;

import de.obvara.tools.http.httpcomponents.FileEntity;
import de.obvara.tools.http.httpcomponents.LocatorEntity;
import de.obvara.tools.string.StringTools;

import org.apache.http.HttpEntity;

public class ResponseHeaderHandler extends CommonMessageHandler {

	@Override
	public void handle(IMessage message) throws Exception {
		HttpEntity entity = message.getResponseEntity();
		message.getResponse()
				.setContentLength((int) entity.getContentLength());
		if (!StringTools.isEmpty(message.getContentType())) {
			message.getResponse().setContentType(message.getContentType());
		}
		// propagate resource name if not specified otherwise
		String contentDisposition = message.getResponse()
				.getHeader("content-disposition");
		// A content-disposition set earlier, for example by a result customizer, is kept. Example:
		// a FileEntity for report.pdf gives inline; filename="report.pdf".
		if (StringTools.isEmpty(contentDisposition)) {
			if (entity instanceof FileEntity) {
				String name = ((FileEntity) entity).getFile().getName();
				message.getResponse().setHeader("content-disposition",
						"inline; filename=\"" + name + "\"");
			} else if (entity instanceof LocatorEntity) {
				String name = ((LocatorEntity) entity).getLocator().getName();
				message.getResponse().setHeader("content-disposition",
						"inline; filename=\"" + name + "\"");
			}
		}
	}
}
