/*
 * Represents a single service request inside the container: it carries the request name, mutable
 * call arguments, a lazily created attribute map, its creation time and an optional container
 * session. The same object serves as both the container-side and the API-side request, so
 * getServiceRequest hands back this instance. When a caller asks for a session and none is
 * attached, or the attached one is disposed, a fresh session is created through the service's
 * container context and marked active. The attribute accessors and getSession are synchronized on
 * the request, so concurrent callers see one map and one session.
 */
package de.obvara.service.container;

import de.obvara.service.api.IServiceRequest;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.session.ISession;

/**
 * Created only by subclasses or same-package code, since the constructor is protected.
 */
public class StandardServiceRequest implements IServiceContainerServiceRequest, IServiceRequest {

	/**
	 * Stays null until the first setAttribute call, so reads on a request without attributes fall
	 * back to null or an empty key array.
	 */
	private AttributeMap attributes;

	/**
	 * Not final: setArgs may replace the whole argument set after construction.
	 */
	private IArgs args;

	private final String name;

	/**
	 * Either injected through setServiceContainerSession or created on demand in getSession.
	 */
	private IServiceContainerSession serviceContainerSession;

	private final IServiceContainerService serviceContainerService;

	/**
	 * Wall-clock milliseconds captured when the instance is constructed, not when it is invoked.
	 */
	private final long created = System.currentTimeMillis();

	protected StandardServiceRequest(IServiceContainerService serviceContainerService,
			String name, IArgs args) {
		super();
		this.serviceContainerService = serviceContainerService;
		this.args = args;
		this.name = name;
	}

	/**
	 * Builds a new container session through the owning service's context, with null and an empty
	 * argument set; subclasses can override this to supply a different session.
	 */
	protected IServiceContainerSession createSession()
			throws ObjectCreationException {
		return getServiceContainerService().getServiceContainerContext().createServiceContainerSession(
				null, Args.create());
	}

	public IArgs getArgs() {
		return args;
	}

	public final synchronized Object getAttribute(Object key) {
		if (attributes == null) {
			return null;
		}
		return attributes.getAttribute(key);
	}

	/**
	 * With no attribute map yet this returns an empty String array, not null, so callers can loop
	 * over the result directly.
	 */
	public Object[] getAttributeKeys() {
		if (attributes == null) {
			return new String[] {};
		}
		return attributes.getKeys();
	}

	public AttributeMap getAttributes() {
		return attributes;
	}

	public long getCreated() {
		return created;
	}

	public String getName() {
		return name;
	}

	protected IServiceContainerService getServiceContainerService() {
		return serviceContainerService;
	}

	@Override
	public IServiceContainerSession getServiceContainerSession() {
		return serviceContainerSession;
	}

	@Override
	public IServiceRequest getServiceRequest() {
		return this;
	}

	@Override
	public synchronized ISession getSession() {
		// A disposed session is not reused: it is replaced just like a missing one, so callers
		// always receive the session of an undisposed container session.
		if (serviceContainerSession == null
				|| serviceContainerSession.isDisposed()) {
			try {
				serviceContainerSession = createSession();
				// The new session is activated before it is handed out.
				serviceContainerSession.setActive(true);
			} catch (ObjectCreationException e) {
				// A creation failure is raised as InternalError, an Error rather than a checked
				// exception, carrying only the original message.
				throw new InternalError("default session creation failed (" + e.getMessage() + ")");
			}
		}
		return serviceContainerSession.getSession();
	}

	public final synchronized Object removeAttribute(Object key) {
		if (attributes == null) {
			return null;
		}
		return attributes.removeAttribute(key);
	}

	public void setArgs(IArgs args) {
		this.args = args;
	}

	/**
	 * The map is created on the first write, under the same lock as the reads, so two concurrent
	 * first writes cannot create two maps.
	 */
	public final synchronized Object setAttribute(Object key, Object value) {
		if (attributes == null) {
			attributes = new AttributeMap();
		}
		return attributes.setAttribute(key, value);
	}

	public void setServiceContainerSession(
			IServiceContainerSession serviceContainerSession) {
		this.serviceContainerSession = serviceContainerSession;
	}
	
	@Override
	public String toString() {
		// For a request named "find" this yields "request find() - " followed by the identity
		// hash, for example "request find() - 366712642".
		return "request " + getName() + "() - " + hashCode();
	}

}
