package de.obvara.uls.tcp.common;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.uls.http.HttpListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The port definition of a TCP listener (here the HTTP one): a port in use is passed over for the
 * next one, and stop gives the port up.
 */
class ULSTCPListenerTest {

	@Test
	void busyPortIsSkippedAndStopClosesThePort() throws Exception {
		HttpListener listener = new HttpListener();
		int port;
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.setPortDefinition(busy.getLocalPort() + ",0");
			listener.start();
			port = listener.getCurrentPort();
			assertThat(port).isPositive().isNotEqualTo(busy.getLocalPort());
			new Socket(InetAddress.getLoopbackAddress(), port).close();
		} finally {
			listener.stop();
		}
		// the port is free again: a new server socket can take it
		new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
	}
}
