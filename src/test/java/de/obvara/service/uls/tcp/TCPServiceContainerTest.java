package de.obvara.service.uls.tcp;

import static de.obvara.service.uls.common.ULSContainers.exchange;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.uls.common.ULSContainers;
import de.obvara.service.uls.common.ULSContainers.EchoService;
import de.obvara.uls.tcp.basic.DefaultProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TCPServiceContainer made by its factory and configured from an element, on a free port, with
 * each protocol handler in turn.
 */
class TCPServiceContainerTest {

	@TempDir
	File base;

	private final EchoService service = new EchoService();

	private TCPServiceContainer container;

	@AfterEach
	void tearDown() {
		container.stop();
	}

	private int start(String protocolHandler) throws Exception {
		if (container != null) {
			container.stop();
		}
		container = (TCPServiceContainer) ULSContainers.start(new TCPServiceContainerFactory(),
				"<container id='tcp' port='0'>" + protocolHandler + "</container>", base,
				"<service id='echo' path='/'/>", service);
		return container.getCurrentPort();
	}

	@Test
	void theProtocolHandlerFramesWhatTheServiceGetsAndAnswers() throws Exception {
		// none configured: the bytes up to the end of the input in, the answer out as it is
		int port = start("");
		assertThat(container.getProtocolHandlerClassName()).isEqualTo(DefaultProtocolHandler.class.getName());
		assertThat(exchange(port, "plain".getBytes(UTF_8), true)).isEqualTo("re:plain".getBytes(UTF_8));

		// RFC 3161 over TCP: length (of flag and body), flag 0 (query); the reply comes back with flag 5
		port = start("<protocolHandler class='de.obvara.uls.tcp.basic.RFC3161ProtocolHandler'/>");
		byte[] query = { 0x30, 0x03, 0x02, 0x01, 0x01 };
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(framed);
		out.writeInt(query.length + 1);
		out.writeByte(0);
		out.write(query);
		byte[] reply = exchange(port, framed.toByteArray(), false);
		assertThat(ByteBuffer.wrap(reply).getInt()).isEqualTo(reply.length - 4);
		assertThat(reply[4]).isEqualTo((byte) 5);
		assertThat(Arrays.copyOfRange(reply, 5, reply.length))
				.isEqualTo(("re:" + new String(query, UTF_8)).getBytes(UTF_8));

		// port 9100 style: the bytes reach the service, nothing comes back
		port = start("<protocolHandler class='de.obvara.uls.tcp.basic.P9100ProtocolHandler'/>");
		assertThat(exchange(port, "print me".getBytes(UTF_8), true)).isEmpty();
		assertThat(service.documents).containsExactly("plain", new String(query, UTF_8), "print me");
	}
}
