package de.obvara.tools.attribute;

/**
 * A typed attribute key. Keys are equal only to themselves, so two keys with the same name do not
 * collide; the name is for display.
 */
public class Attribute {

	private final String name;

	public Attribute(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
