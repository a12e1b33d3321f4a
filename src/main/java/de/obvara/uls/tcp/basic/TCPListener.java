/*
 * Listens for raw TCP connections, by default on port 314, and creates a TCPEvent for each one.
 * The wire format is pluggable: configure builds a handler from an optional element, serialize
 * writes it back, and events fetch it through getProtocolHandler. Each start draws a new session
 * ID that its events share.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPListener;

import java.util.UUID;

public class TCPListener extends ULSTCPListener {

	public static final int DEFAULT_PORT = 314;

	private String sessionId;

	private ITCPProtocolHandler protocolHandler;

	public TCPListener() {
		this(DEFAULT_PORT);
	}

	public TCPListener(int port) {
		super(port);
	}

	public TCPListener(NumberWrapper newports) {
		super(newports);
	}

	@Override
	protected void basicStart() {
		super.basicStart();
		setSessionId(createSessionId());
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// The element is optional; without it the handler stays as it was, and getProtocolHandler
		// supplies the default on first use.
		IElement eProtocolHandler = element.element("protocolHandler");
		if (eProtocolHandler != null) {
			try {
				// The handler is created with this listener as context and no extra arguments; a
				// creation failure is rethrown as a ConfigurationException with the same message
				// and cause.
				setProtocolHandler((ITCPProtocolHandler) ElementTools
						.createObject(eProtocolHandler,
								ITCPProtocolHandler.class, this, Args.create()));
			} catch (ObjectCreationException e) {
				throw new ConfigurationException(e.getMessage(), e);
			}
		}
	}

	protected String createSessionId() {
		return UUID.randomUUID().toString();
	}

	protected ULSEvent createULSEvent(SocketConnection connection) {
		TCPEvent e = new TCPEvent(this, connection);
		e.setServerName(getServerName());
		e.setServerPort(getCurrentPort());
		e.setTraceInput(isTraceInput());
		return e;
	}

	public String getDescription() {
		return "TCP Listener";
	}

	public String getFallbackPortDefinition() {
		return Integer.toString(DEFAULT_PORT);
	}

	public ITCPProtocolHandler getProtocolHandler() {
		// The default is created on the first call and then kept; a later setProtocolHandler call
		// replaces it.
		if (protocolHandler == null) {
			protocolHandler = new DefaultProtocolHandler();
		}
		return protocolHandler;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		// Passes the field itself, so before any configuration or getProtocolHandler call it
		// passes null rather than the default.
		ElementTools.putObject(element, "protocolHandler", protocolHandler);
	}

	public void setProtocolHandler(ITCPProtocolHandler protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
