/*
 * Turns each socket connection passed to createULSEvent into an HttpEvent that carries this
 * listener's server name, current port and input-tracing flag. It also publishes the port and the
 * local host's name and address as variables under a caller-chosen prefix.
 */
package de.obvara.uls.http;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.number.NumberWrapper;
import de.obvara.tools.variable.IVariableNamespace;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.tcp.common.SocketConnection;
import de.obvara.uls.tcp.common.ULSTCPListener;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener that allows for simple http servlet handling.
 * 
 */
public class HttpListener extends ULSTCPListener implements CPropertyNames {

	private static Logger Log = LoggerFactory.getLogger(HttpListener.class);

	public HttpListener() {
		super();
	}

	public HttpListener(int port) {
		super(port);
	}

	public HttpListener(NumberWrapper newports) {
		super(newports);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
	}

	/**
	 * Create a servlet event.
	 * 
	 * The event will get access to details of this container.
	 * 
	 * @param connection
	 */
	protected ULSEvent createULSEvent(SocketConnection connection) {
		HttpEvent e = new HttpEvent(this, connection);
		// Each new event gets these settings before it is returned, so the request built from it
		// can use them.
		e.setServerName(getServerName());
		e.setServerPort(getCurrentPort());
		e.setTraceInput(isTraceInput());
		return e;
	}

	public void defineVariables(IVariableNamespace variableHolder, String prefix) {
		variableHolder.putVariable(prefix + "PORT",
				String.valueOf(getCurrentPort()));
		// For a prefix "HTTP_" this defines HTTP_PORT, HTTP_HOSTNAME and HTTP_HOSTADDRESS. If the
		// local host lookup fails, both host variables become "localhost", so all three names are
		// defined either way.
		try {
			InetAddress address = InetAddress.getLocalHost();
			variableHolder.putVariable(prefix + "HOSTNAME",
					address.getHostName());
			variableHolder.putVariable(prefix + "HOSTADDRESS",
					address.getHostAddress());
		} catch (Exception e) {
			Log.warn("can't find host ip address");
			variableHolder.putVariable(prefix + "HOSTNAME",
					"localhost");
			variableHolder.putVariable(prefix + "HOSTADDRESS",
					"localhost");
		}
	}

	public String getFallbackPortDefinition() {
		return "80";
	}
}
