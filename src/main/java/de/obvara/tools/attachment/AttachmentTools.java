package de.obvara.tools.attachment;

import de.obvara.tools.locator.ILocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The attachments bound to the current thread.
 */
public class AttachmentTools {

	private static final ThreadLocal<List<Attachment>> attachments = ThreadLocal
			.withInitial(ArrayList::new);

	/**
	 * Adds the file that locator points to as an attachment named name to the attachments of the
	 * current thread.
	 */
	public static void addAttachment(String name, ILocator locator) {
		attachments.get().add(new Attachment(name, new File(locator.getPath())));
	}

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
