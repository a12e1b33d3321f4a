/*
 * Publishes two services under context "/ctx" on a port found free beforehand, then checks how
 * paths are routed and what suspend, resume and close do to the listening port. assertRefused
 * proves the port is closed by failing to connect to it. The second test also shows that a service
 * published while suspended is served after resume.
 */
package de.obvara.service.uls.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP service container joins its listener, the ULS servlet container and the services:
 * each service is served under its context and service path on the configured port while the
 * container runs.
 */
class HTTPServiceContainerTest {

	@TempDir
	Path dir;

	private int port;

	private HttpServiceRunner server;

	@BeforeEach
	void setUp() throws Exception {
		// The probe socket is closed before the container binds, so the port is free but not
		// reserved in between.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		server = new HttpServiceRunner(null, dir.toFile(), port)
				.publish("/ctx", "/a", request -> "a " + request.getName())
				.publish("/ctx", "/b", request -> "b " + request.getName()).start();
	}

	@AfterEach
	void tearDown() {
		server.close();
	}

	@Test
	void servicesAreServedUnderContextAndServicePath() throws Exception {
		assertThat(server.getContainer().getCurrentPort()).isEqualTo(port);
		// The segment after the service path becomes the name: "/ctx/a/x/y" calls service a with
		// name "x".
		assertThat(server.get("/ctx/a/x/y").body()).isEqualTo("a x");
		assertThat(server.get("/ctx/b").body()).isEqualTo("b _OnService");
		// A path under no context gets 404.
		assertThat(server.get("/other").status()).isEqualTo(404);
	}

	@Test
	void suspendClosesThePortAndResumeServesTheServicesAsTheyAreNow() throws Exception {
		server.getContainer().suspend();
		assertRefused();

		// Published while suspended; resume picks it up together with the older services.
		server.publish("/ctx", "/c", request -> "c " + request.getName());
		server.getContainer().resume();
		assertThat(server.getContainer().getCurrentPort()).isEqualTo(port);
		assertThat(server.get("/ctx/a/x").body()).isEqualTo("a x");
		assertThat(server.get("/ctx/c/x").body()).isEqualTo("c x");

		server.close();
		// After close the same port refuses connections, so stopping released it.
		assertRefused();
	}

	private void assertRefused() {
		// Connecting throws ConnectException when nothing listens on the port.
		assertThatThrownBy(() -> new Socket(InetAddress.getLoopbackAddress(), port).close())
				.isInstanceOf(ConnectException.class);
	}
}
