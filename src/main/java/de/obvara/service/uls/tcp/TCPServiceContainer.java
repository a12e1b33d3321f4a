/*
 * Wraps a TCPListener as a ULS service container and exposes its ports and protocol handler as
 * container properties. Each setter reads the old value before changing the listener, so the
 * change event can carry both values. Port changes are reported as "ports". The handler is set by
 * class name: it is built reflectively and then reported as "protocolHandler".
 */
package de.obvara.service.uls.tcp;

import de.obvara.service.uls.common.ULSServiceContainer;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.uls.kernel.ULSListener;
import de.obvara.uls.tcp.basic.ITCPProtocolHandler;
import de.obvara.uls.tcp.basic.TCPListener;

public class TCPServiceContainer extends ULSServiceContainer {

	@Override
	protected ULSListener createListener() throws ObjectCreationException {
		return new TCPListener();
	}

	public int getCurrentPort() {
		return getListener().getCurrentPort();
	}

	@Override
	public TCPListener getListener() {
		return (TCPListener) super.getListener();
	}

	public String getPortDefinition() {
		return getListener().getPortDefinition();
	}

	public NumberWrapper getPorts() {
		return getListener().getPorts();
	}

	/**
	 * Reports the handler's runtime class, so an implementing class name comes back rather than
	 * the interface name.
	 */
	public String getProtocolHandlerClassName() {
		ITCPProtocolHandler protocolHandler = getListener().getProtocolHandler();
		return protocolHandler.getClass().getName();
	}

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

	/**
	 * Builds the handler by name as an ITCPProtocolHandler through this container's class loader,
	 * which lets the class be found where that loader can see it.
	 */
	public void setProtocolHandlerClassName(String className) {
		Object oldValue = getProtocolHandlerClassName();
		try {
			getListener()
					.setProtocolHandler(
							(ITCPProtocolHandler) ObjectTools.createObject(
									className, ITCPProtocolHandler.class,
									getClassLoader()));
		} catch (ObjectCreationException e) {
			// A creation failure becomes an IllegalArgumentException that keeps the message and
			// cause; the listener stays unchanged and no event fires.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		triggerChanged("protocolHandler",
				oldValue, className);
	}
}
