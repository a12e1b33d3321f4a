/*
 * Starts a port 9100 service container on a free port with an echo service behind it, sends one
 * print job over a socket, and checks that the job's bytes reach the service as one document while
 * nothing comes back to the sender.
 */
package de.obvara.service.uls.p9100;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.uls.common.ULSContainers;
import de.obvara.service.uls.common.ULSContainers.EchoService;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P9100ServiceContainerTest {

	@TempDir
	File base;

	@Test
	void printJobSentToThePortReachesTheServiceAsItsContent() throws Exception {
		EchoService service = new EchoService();
		// the port is 9100 unless configured
		P9100ServiceContainer container = (P9100ServiceContainer) ULSContainers.start(
				new P9100ServiceContainerFactory(), "<container id='printer' port='0'/>", base,
				"<service id='echo' path='/'/>", service);
		try {
			assertThat(ULSContainers.exchange(container.getCurrentPort(), "%!PS job".getBytes(UTF_8), true)).isEmpty();
			assertThat(service.documents).containsExactly("%!PS job");
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			container.stop();
		}
	}
}
