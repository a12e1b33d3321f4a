/*
 * Wraps an HttpListener as a ULS service container and exposes its port settings as container
 * properties. Each setter first reads the old value, then hands the new one to the listener, and
 * last reports the change through triggerChanged. Both setters report under the property name
 * "ports", whether they set the definition string or the wrapper.
 */
package de.obvara.service.uls.http;

import de.obvara.service.uls.common.ULSServiceContainer;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.uls.http.HttpListener;
import de.obvara.uls.kernel.ULSListener;

public class HTTPServiceContainer extends ULSServiceContainer {

	@Override
	protected ULSListener createListener() throws ObjectCreationException {
		return new HttpListener();
	}

	public int getCurrentPort() {
		return getListener().getCurrentPort();
	}

	@Override
	public HttpListener getListener() {
		return (HttpListener) super.getListener();
	}

	public String getPortDefinition() {
		return getListener().getPortDefinition();
	}

	public NumberWrapper getPorts() {
		return getListener().getPorts();
	}

	/**
	 * Gives false as this container's default for binding to a protocol session.
	 */
	protected boolean isBindToProtocolSessionDefault() {
		return false;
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
