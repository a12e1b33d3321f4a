/*
 * Represents a service request that lives outside a container: it holds a name, replaceable
 * arguments, a lazily created attribute map and its creation time, and never has a session.
 * Arguments start as null, and FunctorService.invoke writes into them, so setArgs must be called
 * before such a request is invoked.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IServiceRequest;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.session.ISession;

public class FunctorServiceRequest implements IServiceRequest {

	private AttributeMap attributes;

	private IArgs args;

	/**
	 * Milliseconds captured when the request object is constructed.
	 */
	private final long created = System.currentTimeMillis();

	private final String name;

	public FunctorServiceRequest(String name) {
		super();
		this.name = name;
	}

	@Override
	public IArgs getArgs() {
		return args;
	}

	@Override
	public final synchronized Object getAttribute(Object key) {
		if (attributes == null) {
			return null;
		}
		return attributes.getAttribute(key);
	}

	public AttributeMap getAttributes() {
		return attributes;
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Always null; callers must not rely on a session when using this request type.
	 */
	@Override
	public ISession getSession() {
		// no session attached
		return null;
	}

	@Override
	public final synchronized Object removeAttribute(Object key) {
		if (attributes == null) {
			return null;
		}
		return attributes.removeAttribute(key);
	}

	@Override
	public void setArgs(IArgs args) {
		this.args = args;
	}

	@Override
	public final synchronized Object setAttribute(Object key, Object value) {
		// The map is created on the first write, under the same lock as reads and removals.
		if (attributes == null) {
			attributes = new AttributeMap();
		}
		return attributes.setAttribute(key, value);
	}
}
