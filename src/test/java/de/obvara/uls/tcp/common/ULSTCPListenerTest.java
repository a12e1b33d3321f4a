package de.obvara.uls.tcp.common;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.uls.http.HttpListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The port definition of a TCP listener (here the HTTP one): a port in use is passed over for the
 * next one, a port given to the constructor is used without a definition, and stop gives the port
 * up and drops what waits in the pool's queue.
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

	@Test
	void opensThePortGivenToTheConstructor() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		HttpListener listener = new HttpListener(port);
		try {
			listener.start();
			assertThat(listener.getCurrentPort()).isEqualTo(port);
		} finally {
			listener.stop();
		}
	}

	@Test
	void stopDropsAQueuedPlainRunnable() {
		class Listener extends HttpListener {
			void execute(Runnable task) {
				taskExecuteChecked(task);
			}
		}
		AtomicBoolean ran = new AtomicBoolean();
		Listener listener = new Listener();
		listener.setPortDefinition("0");
		listener.start();
		// the pool has one thread: the first runnable runs, the second waits in the queue
		listener.execute(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// ends the sleep
			}
		});
		listener.execute(() -> ran.set(true));
		listener.stop();
		assertThat(ran).isFalse();
		assertThat(listener.getCurrentPort()).isZero();
	}
}
