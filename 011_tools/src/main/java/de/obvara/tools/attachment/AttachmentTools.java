package de.obvara.tools.attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments bound to the current thread.
 */
public class AttachmentTools {

	private static final ThreadLocal<List<Attachment>> attachments = ThreadLocal
			.withInitial(ArrayList::new);

	/**
	 * The attachments of the current thread (the live list).
	 */
	public static List<Attachment> getAttachments() {
		return attachments.get();
	}

	private AttachmentTools() {
	}
}
