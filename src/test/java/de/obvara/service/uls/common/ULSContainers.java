package de.obvara.service.uls.common;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.CommonService;
import de.obvara.service.container.CommonServiceContainerFactory;
import de.obvara.service.container.IServiceContainerContext;
import de.obvara.service.container.ServiceContainerService;
import de.obvara.tools.dom.DOMTools;
import de.obvara.tools.dom.ElementElementAdapter;
import de.obvara.tools.environment.file.StandardFileEnvironment;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.locator.ILocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ULS service container built as a library caller builds it (factory, configure, a service,
 * start), and a socket client for it.
 */
public final class ULSContainers {

	/**
	 * Answers "re:" and the document it got, which it records, or else its name and "text"
	 * argument; text "fail" fails.
	 */
	public static class EchoService extends CommonService {

		public final List<String> documents = new CopyOnWriteArrayList<>();

		@Override
		public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
			Object text = request.getArgs().get("text");
			if ("fail".equals(text)) {
				throw new ServiceException("failed on purpose");
			}
			if (request.getArgs().get("document") instanceof ILocator document && document.exists()) {
				try (InputStream in = document.getInputStream()) {
					String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					documents.add(content);
					response.setValue(("re:" + content).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new ServiceException(e);
				}
				return;
			}
			Args result = Args.create();
			result.put("name", request.getName());
			result.put("text", text);
			response.setValue(result);
		}
	}

	public static IElement element(String xml) throws Exception {
		return new ElementElementAdapter(DOMTools.parseDocument(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false).getDocumentElement(), false,
				null);
	}

	/**
	 * @return the started container, configured from containerXml, with base folder base and the
	 *         service configured from serviceXml
	 */
	public static ULSServiceContainer start(CommonServiceContainerFactory factory, String containerXml, File base,
			String serviceXml, EchoService service) throws Exception {
		ULSServiceContainer container = (ULSServiceContainer) factory.createInstance(Args.create());
		container.setContext(new StandardFileEnvironment() {
			@Override
			public File getBaseDir() {
				return base;
			}
		});
		container.configure(element(containerXml));
		IServiceContainerContext context = container.createServiceContainerContext();
		container.registerServiceContainerContext(context);
		ServiceContainerService containerService = (ServiceContainerService) context.createServiceContainerService();
		containerService.configure(element(serviceXml));
		containerService.setService(service);
		context.registerServiceContainerService(containerService);
		container.start();
		return container;
	}

	/**
	 * Sends request on a connection of its own, ends the output if close, and reads the reply
	 * until the server closes the connection.
	 */
	public static byte[] exchange(int port, byte[] request, boolean close) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request);
			if (close) {
				socket.shutdownOutput();
			}
			return socket.getInputStream().readAllBytes();
		}
	}

	private ULSContainers() {
	}
}
