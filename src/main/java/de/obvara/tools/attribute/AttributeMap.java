package de.obvara.tools.attribute;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain attribute store. It is not synchronized; callers that share it lock themselves.
 */
public class AttributeMap implements IAttributeSupport {

	private final Map<Object, Object> attributes = new HashMap<>();

	public AttributeMap() {
	}

	public Object get(Object key) {
		return attributes.get(key);
	}

	@Override
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public Object[] getKeys() {
		return attributes.keySet().toArray();
	}

	@Override
	public Object removeAttribute(Object key) {
		return attributes.remove(key);
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return attributes.put(key, value);
	}
}
