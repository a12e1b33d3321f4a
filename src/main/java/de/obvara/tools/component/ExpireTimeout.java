package de.obvara.tools.component;

import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementSerializable;

/**
 * Expires when it was not touched for the timeout. It is written as the "timeout" attribute,
 * which {@link ExpirationPredicate#create(de.obvara.tools.functor.IArgs, ExpirationPredicate)}
 * reads.
 */
public class ExpireTimeout extends ExpirationPredicate implements IElementSerializable {

	private final long timeout;

	private volatile long lastTouched = System.currentTimeMillis();

	/**
	 * @param timeout
	 *            The time in milliseconds.
	 */
	public ExpireTimeout(long timeout) {
		super();
		this.timeout = timeout;
	}

	@Override
	public ExpirationPredicate copy() {
		return new ExpireTimeout(timeout);
	}

	@Override
	public boolean isExpired() {
		return System.currentTimeMillis() - lastTouched > timeout;
	}

	@Override
	public void serialize(IElement element) {
		element.setAttributeValue(ARG_TIMEOUT, String.valueOf(timeout));
	}

	@Override
	public void touch() {
		lastTouched = System.currentTimeMillis();
	}

}
