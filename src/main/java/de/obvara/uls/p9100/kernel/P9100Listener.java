/*
 * Accepts port-9100 connections and wraps each in a P9100Event. A fresh random session ID is drawn
 * each time the listener starts, and every event reads that shared ID back from the listener, so
 * requests between two starts share one session.
 */
package de.obvara.uls.p9100.kernel;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPListener;

import java.util.UUID;

public class P9100Listener extends ULSTCPListener {

	public static final int DEFAULT_PORT = 9100;

	private String sessionId;

	public P9100Listener() {
		this(DEFAULT_PORT);
	}

	public P9100Listener(int port) {
		super(port);
	}

	public P9100Listener(NumberWrapper newports) {
		super(newports);
	}

	@Override
	protected void basicStart() {
		super.basicStart();
		// The ID is set after the base start, so before the first start getSessionId returns null.
		setSessionId(createSessionId());
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
	}

	protected String createSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Server name, current port and input tracing are copied onto each event when it is created.
	 */
	protected ULSEvent createULSEvent(SocketConnection connection) {
		P9100Event e = new P9100Event(this, connection);
		e.setServerName(getServerName());
		e.setServerPort(getCurrentPort());
		e.setTraceInput(isTraceInput());
		return e;
	}

	public String getDescription() {
		return "Port 9100 Listener";
	}

	public String getFallbackPortDefinition() {
		return Integer.toString(DEFAULT_PORT);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
