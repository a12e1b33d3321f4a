/*
 * Builds an HTTP service container through its factory, configures it with a port and a protocol
 * servlet class name, and gives it a file environment whose every folder is the given base folder.
 * publish adds a service under a context path and service path, reusing one context per context
 * path, and returns this so calls chain before start. send writes one HTTP/1.0 request on a fresh
 * connection, reads until the server closes it, and splits the reply into status, lower-case
 * headers and body. close stops the container.
 */
package de.obvara.service.uls.http;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.CommonService;
import de.obvara.service.container.ServiceContainerContext;
import de.obvara.service.container.ServiceContainerService;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTPServiceContainer made by its factory and configured from an element as the program
 * does, with services published under context and service paths, and a raw socket client.
 */
public class HttpServiceRunner implements AutoCloseable {

	/** The body of a published service. */
	public interface Body {
		/**
		 * Its return value becomes the response value; a ServiceException it throws reaches the
		 * protocol servlet unchanged.
		 */
		Object run(IServiceRequest request) throws ServiceException;
	}

	private final HTTPServiceContainer container;

	/**
	 * One context per context path: a second publish for "/ctx" adds its service to the context
	 * already registered instead of registering another.
	 */
	private final Map<String, ServiceContainerContext> contexts = new HashMap<>();

	/**
	 * @param protocolServlet
	 *            the class name of the protocol servlet, or null for the default (SIF)
	 */
	public HttpServiceRunner(String protocolServlet, File baseDir, int port) throws Exception {
		container = (HTTPServiceContainer) new HTTPServiceContainerFactory()
				.createInstance(Args.create());
		IElement element = ElementFactory.get().createElement("container");
		element.setAttributeValue("port", String.valueOf(port));
		// Null leaves the default protocol servlet in place, as the constructor's parameter note
		// states.
		element.setAttributeValue("protocolServlet", protocolServlet);
		container.configure(element);
		// Base, profile, temp and working folder all point to baseDir, so whatever the container
		// writes stays in the test's folder.
		container.setContext(new IFileEnvironment() {
			public File getBaseDir() {
				return baseDir;
			}

			public File getProfileDir() {
				return baseDir;
			}

			public File getTempDir() {
				return baseDir;
			}

			public File getWorkingDir() {
				return baseDir;
			}
		});
	}

	public HttpServiceRunner publish(String contextPath, String servicePath, Body body) {
		ServiceContainerContext context = contexts.get(contextPath);
		if (context == null) {
			// The context path serves as both id and path of a new context, which is registered
			// with the container and remembered for later calls.
			context = (ServiceContainerContext) container.createServiceContainerContext();
			context.setId(contextPath);
			context.setPath(contextPath);
			container.registerServiceContainerContext(context);
			contexts.put(contextPath, context);
		}
		ServiceContainerService service = (ServiceContainerService) context
				.createServiceContainerService();
		service.setPath(servicePath);
		// Wraps the body as a service: its return value is set as the response value.
		service.setService(new CommonService() {
			@Override
			public void invoke(IServiceRequest request, IServiceResponse response)
					throws ServiceException {
				response.setValue(body.run(request));
			}
		});
		context.registerServiceContainerService(service);
		return this;
	}

	public HTTPServiceContainer getContainer() {
		return container;
	}

	public HttpServiceRunner start() {
		container.start();
		return this;
	}

	/** A reply as read from the socket; header names in lower case. */
	public record Reply(int status, Map<String, String> headers, String body) {
	}

	public Reply get(String path) throws IOException {
		return send("GET", path, Map.of(), null);
	}

	/** One request on its own connection; the reply is read until the server closes it. */
	public Reply send(String method, String path, Map<String, String> headers, String body)
			throws IOException {
		// A null body still sends "Content-Length: 0", so every request states its length.
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// HTTP/1.0 makes the server close the connection after its reply, which readAllBytes below
		// waits for.
		StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\n");
		headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), container.getCurrentPort())) {
			// A ten-second read timeout makes a server that never closes fail the call with an
			// exception instead of blocking the test.
			socket.setSoTimeout(10000);
			// The head is written as ISO-8859-1 and the body as UTF-8, so non-ASCII text in the
			// body arrives as UTF-8 bytes.
			socket.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().write(content);
			String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The first blank line ends the head; a reply without one gives -1 here and substring
			// throws.
			int split = reply.indexOf("\r\n\r\n");
			String[] lines = reply.substring(0, split).split("\r\n");
			Map<String, String> fields = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				// Names are lower-cased and values trimmed; when a header name repeats, the last
				// value wins.
				int colon = lines[i].indexOf(':');
				fields.put(lines[i].substring(0, colon).toLowerCase(Locale.ROOT),
						lines[i].substring(colon + 1).trim());
			}
			// The second token of the status line is the code, e.g. "HTTP/1.0 200 OK" gives 200;
			// the body starts after the four separator characters.
			return new Reply(Integer.parseInt(lines[0].split(" ")[1]), fields,
					reply.substring(split + 4));
		}
	}

	@Override
	public void close() {
		container.stop();
	}
}
