/*
 * Wraps a P9100Listener as a ULS service container and exposes its port settings as container
 * properties. Each setter first reads the old value, then passes the new one to the listener, and
 * last fires triggerChanged. Both setters report under the property name "ports", whether they set
 * the definition string or the wrapper.
 */
package de.obvara.service.uls.p9100;

import de.obvara.service.uls.common.ULSServiceContainer;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.uls.kernel.ULSListener;
import de.obvara.uls.p9100.kernel.P9100Listener;

public class P9100ServiceContainer extends ULSServiceContainer {

	@Override
	protected ULSListener createListener() throws ObjectCreationException {
		return new P9100Listener();
	}

	public int getCurrentPort() {
		return getListener().getCurrentPort();
	}

	@Override
	public P9100Listener getListener() {
		return (P9100Listener) super.getListener();
	}

	public String getPortDefinition() {
		return getListener().getPortDefinition();
	}

	public NumberWrapper getPorts() {
		return getListener().getPorts();
	}

	/**
	 * Gives true as the default for binding to a protocol session, unlike the HTTP and TCP
	 * containers.
	 */
	protected boolean isBindToProtocolSessionDefault() {
		return true;
	}

	public void setPortDefinition(String portDefinition) {
		Object oldValue = getPortDefinition();
		getListener().setPortDefinition(portDefinition);
		triggerChanged("ports", oldValue,
				portDefinition);
	}

	public void setPorts(NumberWrapper ports) {
		Object oldValue = getPorts();
		getListener().setPorts(ports);
		triggerChanged("ports", oldValue, ports);
	}

}
