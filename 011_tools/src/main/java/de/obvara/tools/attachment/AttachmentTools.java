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
	 * Adds all of newAttachments to the attachments of the current thread.
	 */
	public static void addAttachments(List<Attachment> newAttachments) {
		attachments.get().addAll(newAttachments);
	}

	/**
	 * Starts a new, empty set of attachments on the current thread.
	 */
	public static void attach() {
		attachments.set(new ArrayList<Attachment>());
	}

	/**
	 * Ends the set of attachments of the current thread.
	 */
	public static void detach() {
		attachments.remove();
	}

	/**
	 * The attachments of the current thread (the live list).
	 */
	public static List<Attachment> getAttachments() {
		return attachments.get();
	}

	private AttachmentTools() {
	}
}
