package de.obvara.uls.p9100.kernel;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The port 9100 listener configured from an element, in a ULS servlet container whose servlet
 * records what it reads and answers.
 */
class P9100ListenerTest {

	@TempDir
	File root;

	private final List<String> received = new CopyOnWriteArrayList<>();

	private ULSServletContainer container;

	@AfterEach
	void tearDown() {
		container.stop();
	}

	@Test
	void readsEachConnectionToTheEndAndAnswersNothing() throws Exception {
		// A proxy answers every IFileEnvironment method with the temporary folder, so each
		// directory the shared environment hands out is root.
		FileEnvironment.setShared((IFileEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFileEnvironment.class }, (proxy, method, args) -> root));
		container = new ULSServletContainer();
		ULSServletContext context = container.createServletContext(root, "");
		ULSServletConfig config = context.createServletConfig();
		config.setServlet(new GenericServlet() {
			@Override
			public void service(ServletRequest request, ServletResponse response) throws IOException {
				received.add(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				// This byte must not reach the client, as the read of -1 below checks.
				response.getOutputStream().write(1);
			}
		});
		config.setServletName("printer");
		context.addServletConfig(config);
		ULSServletMap map = context.createServletMap();
		map.setPattern("/*");
		map.setServletConfig(config);
		context.addServletMap(map);
		container.addServletContext(context);
		P9100Listener listener = new P9100Listener();
		container.setListener(listener);
		IElement element = ElementFactory.get().createElement("listener");
		element.setAttributeValue("port", "0");
		// Port '0' lets the system pick a free port, read back through getCurrentPort after start.
		listener.configure(element);
		container.start();

		for (String job : List.of("job 1", "job 2")) {
			try (Socket socket = new Socket("127.0.0.1", listener.getCurrentPort())) {
				socket.setSoTimeout(5000);
				OutputStream out = socket.getOutputStream();
				// Each job arrives in two writes with a flush between them, yet the servlet sees
				// one body.
				out.write((job + " page 1\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				out.write((job + " page 2\n").getBytes(StandardCharsets.UTF_8));
				// Shutting down output ends the job, since the end of the stream is what closes a
				// request here.
				socket.shutdownOutput();
				assertThat(socket.getInputStream().read()).isEqualTo(-1);
			}
		}
		// One entry per connection, in the order sent.
		assertThat(received).containsExactly("job 1 page 1\njob 1 page 2\n", "job 2 page 1\njob 2 page 2\n");
	}
}
