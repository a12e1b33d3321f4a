package de.obvara.uls.tcp.basic;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;
import de.obvara.uls.container.ULSServletConfig;
import de.obvara.uls.container.ULSServletContainer;
import de.obvara.uls.container.ULSServletContext;
import de.obvara.uls.container.ULSServletMap;

import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TCPListener configured from an element with each protocol handler, in a ULS servlet container
 * whose servlet records the content type and body it reads and answers "echo:" + body.
 */
class TCPListenerTest {

	@TempDir
	File root;

	private final List<String> received = new CopyOnWriteArrayList<>();

	private ULSServletContainer container;

	private TCPListener listener;

	@AfterEach
	void tearDown() {
		container.stop();
	}

	@Test
	void defaultHandlerReadsTheRawStreamAndWritesTheRawAnswer() throws Exception {
		start(null);
		try (Socket socket = connect()) {
			socket.getOutputStream().write(bytes("hello"));
			// The default handler needs the end of input to know that the request is complete.
			socket.shutdownOutput();
			// The answer comes back raw, with no framing.
			assertThat(socket.getInputStream().readAllBytes()).isEqualTo(bytes("echo:hello"));
		}
		// The default handler gives the request the content type application/octet-stream.
		assertThat(received).containsExactly("application/octet-stream:hello");
	}

	@Test
	void rfc3161ReadsLengthAndFlagAndAnswersWithLengthAndFinalMsgRep() throws Exception {
		start(RFC3161ProtocolHandler.class);
		try (Socket socket = connect()) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Length 6 counts the flag byte plus the five bytes of 'hello'.
			out.writeInt(6);
			out.writeByte(0);
			out.write(bytes("hello"));
			out.flush();
			// the stream stays open: the length alone ends the request
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Reply length 11 is one flag byte plus the 10 bytes of 'echo:hello'.
			assertThat(in.readInt()).isEqualTo(11);
			// Flag 5 marks the final message reply.
			assertThat(in.readByte()).isEqualTo((byte) 5);
			assertThat(in.readAllBytes()).isEqualTo(bytes("echo:hello"));
		}
		// The RFC 3161 handler gives the request the content type application/timestamp-query.
		assertThat(received).containsExactly("application/timestamp-query:hello");

		// a message type other than tsaMsg (0) is refused before the servlet is called
		try (Socket socket = connect()) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Length 1 covers only the flag byte, whose value here is 1.
			out.writeInt(1);
			out.writeByte(1);
			out.flush();
			// The connection is closed without any answer.
			assertThat(socket.getInputStream().read()).isEqualTo(-1);
		}
		// Still one entry, so the servlet was not called for the refused request.
		assertThat(received).hasSize(1);
	}

	@Test
	void p9100ReadsToTheEndAndAnswersNothing() throws Exception {
		start(P9100ProtocolHandler.class);
		try (Socket socket = connect()) {
			socket.getOutputStream().write(bytes("page 1\n"));
			socket.getOutputStream().flush();
			socket.getOutputStream().write(bytes("page 2\n"));
			socket.shutdownOutput();
			// Nothing comes back, although the servlet wrote an answer.
			assertThat(socket.getInputStream().read()).isEqualTo(-1);
		}
		// Both writes arrive as one body.
		assertThat(received).containsExactly("application/octet-stream:page 1\npage 2\n");
	}

	private void start(Class<? extends ITCPProtocolHandler> handler) throws Exception {
		// the program's environment (001): every directory is root
		FileEnvironment.setShared((IFileEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFileEnvironment.class }, (proxy, method, args) -> root));
		container = new ULSServletContainer();
		ULSServletContext context = container.createServletContext(root, "");
		ULSServletConfig config = context.createServletConfig();
		config.setServlet(new GenericServlet() {
			@Override
			public void service(ServletRequest request, ServletResponse response) throws IOException {
				String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				received.add(request.getContentType() + ":" + body);
				byte[] answer = bytes("echo:" + body);
				response.setContentLength(answer.length);
				response.getOutputStream().write(answer);
			}
		});
		config.setServletName("echo");
		context.addServletConfig(config);
		ULSServletMap map = context.createServletMap();
		map.setPattern("/*");
		map.setServletConfig(config);
		context.addServletMap(map);
		container.addServletContext(context);

		listener = new TCPListener();
		container.setListener(listener);
		IElement element = ElementFactory.get().createElement("listener");
		element.setAttributeValue("port", "0");
		if (handler != null) {
			element.newElementMapped("protocolHandler").setAttributeValue("class", handler.getName());
		}
		listener.configure(element);
		container.start();
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", listener.getCurrentPort());
		// The 5-second timeout makes a read that never ends fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
