package de.obvara.tools.attachment;

import de.obvara.tools.attribute.AttributeMap;

/**
 * A file or other object that goes along with the document being processed.
 */
public class Attachment {

	private final String name;

	private final Object attached;

	private final AttributeMap attributes = new AttributeMap();

	public Attachment(String name, Object attached) {
		this.name = name;
		this.attached = attached;
	}

	/**
	 * The attached object, for example a File.
	 */
	public Object getAttached() {
		return attached;
	}

	public Object getAttribute(Object key) {
		return attributes.getAttribute(key);
	}

	public String getName() {
		return name;
	}

	/**
	 * A new attachment with the same name and attributes for another attached object, for example
	 * the file after it was moved.
	 */
	public Attachment relocate(Object newAttached) {
		Attachment result = new Attachment(name, newAttached);
		for (Object key : attributes.getKeys()) {
			result.setAttribute(key, attributes.get(key));
		}
		return result;
	}

	public void setAttribute(Object key, Object value) {
		attributes.setAttribute(key, value);
	}
}
