/*
 * Base for TCP listeners that turn each accepted socket connection into a kernel event. configure
 * stores the "port" definition and trace flag, and basicStart builds a SocketListener, resolves
 * the definition to a set of ports and binds to the first one that works. The socket listener
 * calls back into handleConnection, which has the subclass build an event via createULSEvent and
 * passes it to taskExecute, and into handleException, which stops this component. basicStop
 * detaches and stops the socket listener.
 */
package de.obvara.uls.tcp.common;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.number.NumberInstance;
import de.obvara.tools.number.NumberParser;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.variable.IVariableNamespace;
import de.obvara.uls.container.ULSRuntimeException;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSListener;

import java.io.IOException;
import java.net.BindException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ULSTCPListener extends ULSListener implements
		CPropertyNames {

	private static final Logger Log = LoggerFactory
			.getLogger(ULSTCPListener.class);

	/**
	 * When set, this replaces the fallback constant, both as configure's default for a missing
	 * "port" entry and in getPortDefinition while portDefinition is null.
	 */
	private String defaultPortDefinition;

	private SocketListener listener;

	private String portDefinition;

	private NumberWrapper ports = null;

	private boolean traceInput = false;

	public ULSTCPListener() {
		super();
	}

	public ULSTCPListener(int port) {
		super();
		NumberInstance p = new NumberInstance(port);
		setPorts(p);
	}

	/**
	 * Create a new listener instance awaiting connections on port p.
	 * 
	 * @param p
	 *            The port to listen on.
	 * 
	 */
	public ULSTCPListener(NumberWrapper p) {
		super();
		setPorts(p);
	}

	@Override
	protected void basicStart() {
		super.basicStart();
		createListener();
		try {
			// A port definition is parsed again on each start and overrides any ports given to a
			// constructor. Without either, the default definition applies (1000-1999).
			if (portDefinition != null || getPorts() == null) {
				setPorts(NumberParser.parseInteger(getPortDefinitionOrDefault()));
			}
		} catch (NumberFormatException e) {
			throw new ULSRuntimeException("Property Ports invalid syntax ("
					+ e.getMessage() + ")");
		} catch (IOException e) {
			throw new ULSRuntimeException("Property Ports invalid syntax ("
					+ e.getMessage() + ")");
		}
		if (getPorts() == null) {
			throw new ULSRuntimeException("property 'port' is required");
		}
		// Ports are tried in the wrapper's iteration order, and the first successful start
		// returns; if the first port is already bound, the BindException is swallowed and the next
		// port is tried, while any other IOException aborts the start at once.
		for (Iterator i = getPorts().iterator(); i.hasNext();) {
			try {
				getListener().setPort(((Number) i.next()).intValue());
				getListener().start();
				return;
			} catch (IllegalArgumentException e1) {
				// do nothing
			} catch (BindException e2) {
				// do nothing
			} catch (IOException e) {
				throw new ULSRuntimeException(e);
			}
		}
		// Reached when the port set is empty or every port was rejected or already in use.
		throw new ULSRuntimeException("can not open listener on port(s) "
				+ getPorts());
	}

	@Override
	protected void basicStop() {
		// The field is cleared before stopping so that handleException, which acts only while a
		// listener is set, cannot call stop again for errors raised during shutdown.
		SocketListener l = getListener();
		setListener(null);
		if (l != null) {
			l.stop();
		}
		super.basicStop();
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// The current default definition becomes the value used when the element has no "port"
		// entry.
		String cPortDefinition = getDefaultPortDefinition();
		cPortDefinition = ElementTools.getPathString(element, "port",
				cPortDefinition);
		setPortDefinition(cPortDefinition);
		setTraceInput(ElementTools.getPathBoolean(element, "traceInput",
				isTraceInput()));
	}

	public void createListener() {
		// Port 0 is only the initial value; basicStart sets the real port on this listener before
		// starting it.
		SocketListener l = new SocketListener(0) {
			@Override
			public void handleConnection(SocketConnection c) {
				ULSTCPListener.this.handleConnection(c);
			}

			@Override
			public void handleException(Exception e) {
				ULSTCPListener.this.handleException(e);
			}
		};
		setListener(l);
	}

	/**
	 * Create an ULSEvent instance corresponding to c.
	 */
	abstract protected ULSEvent createULSEvent(SocketConnection c);

	public void defineVariables(IVariableNamespace variableHolder, String prefix) {
		// Exposes the definition string, for example "1000-1999", not the port actually bound;
		// getCurrentPort gives that.
		variableHolder.putVariable(prefix + "PORT", getPortDefinition());
	}

	public int getCurrentPort() {
		// 0 signals that no socket listener exists, that is, before start or after stop.
		if (getListener() == null) {
			return 0;
		}
		return getListener().getPort();
	}

	public String getDefaultPortDefinition() {
		if (defaultPortDefinition == null) {
			return getFallbackPortDefinition();
		}
		return defaultPortDefinition;
	}

	public String getDescription() {
		if (getListener() == null) {
			return getLabel() + " not active";
		}
		return getLabel() + " active on TCP port " + getListener().getPort();
	}

	public String getFallbackPortDefinition() {
		return DEFAULT_PORTDEFINITION;
	}

	public SocketListener getListener() {
		return listener;
	}

	public String getPortDefinition() {
		if (portDefinition == null) {
			return getDefaultPortDefinition();
		}
		return portDefinition;
	}

	public String getPortDefinitionOrDefault() {
		if (getPortDefinition() == null) {
			return getDefaultPortDefinition();
		}
		return getPortDefinition();
	}

	public NumberWrapper getPorts() {
		return ports;
	}

	/**
	 * Handle a connection c.
	 */
	public void handleConnection(SocketConnection c) {
		// Runs once per accepted connection; the event built by the subclass is handed to
		// taskExecute.
		taskExecute(createULSEvent(c));
	}

	/**
	 * An exception occurred in listener. Take action (stop listener)
	 */
	public void handleException(Exception e) {
		// A null listener means stopping has already happened, so the exception is then only
		// dropped.
		if (getListener() != null) {
			Log.error("Shutting down " + getLabel() + ", exception ("
					+ e.getMessage() + ")");
			stop();
		}
	}

	public boolean isTraceInput() {
		return traceInput;
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		// Stores the definition string, falling back to the default, rather than the resolved port
		// set.
		element.setAttributeValue("port", getPortDefinition());
	}

	public void setDefaultPortDefinition(String newDefaultPortDefinition) {
		defaultPortDefinition = newDefaultPortDefinition;
	}

	public void setListener(SocketListener listener) {
		this.listener = listener;
	}

	public void setPortDefinition(String portDefinition) {
		this.portDefinition = portDefinition;
	}

	public void setPorts(NumberWrapper ports) {
		this.ports = ports;
	}

	public void setTraceInput(boolean traceInput) {
		this.traceInput = traceInput;
	}
}
