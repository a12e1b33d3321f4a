// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP access to the Gears microservice at a base URL: each call is a POST of JSON to a path below it.
 */
public class Protocol {

	/**
	 * The HTTP client of a protocol. {@link HttpClient} has no close() on Java 17: closing stops the
	 * threads that the client runs on.
	 */
	public static class Client {

		private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "gears-client");
			thread.setDaemon(true);
			return thread;
		});

		private final HttpClient httpClient;

		Client(HttpConfiguration configuration) {
			httpClient = HttpClient.newBuilder()
					.executor(executor)
					.connectTimeout(configuration.getConnectTimeout())
					.build();
		}

		public void close() {
			executor.shutdownNow();
		}
	}

	private final URI baseUri;

	private final HttpConfiguration configuration;

	private final Client client;

	private final List<IRequestProcessor> requestProcessors = new ArrayList<>();

	public Protocol(URL baseUrl, HttpConfiguration configuration) throws URISyntaxException {
		this.baseUri = baseUrl.toURI();
		this.configuration = configuration;
		this.client = new Client(configuration);
	}

	public void addRequestProcessor(IRequestProcessor requestProcessor) {
		requestProcessors.add(requestProcessor);
	}

	public Client getClient() {
		return client;
	}

	/**
	 * Posts body to path below the base URL, after each request processor has seen the request.
	 *
	 * @return the response, whatever its status
	 * @throws GearsServiceException
	 *             if the call could not be made
	 */
	HttpResponse<byte[]> post(String path, byte[] body) throws GearsServiceException {
		String base = baseUri.toString();
		URI uri = URI.create(base.endsWith("/") ? base + path : base + "/" + path);
		HttpRequest.Builder request = HttpRequest.newBuilder(uri)
				.timeout(configuration.getRequestTimeout())
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));
		for (IRequestProcessor requestProcessor : requestProcessors) {
			requestProcessor.process(request);
		}
		try {
			return client.httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new GearsServiceException(e.toString(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GearsServiceException(e.toString(), e);
		}
	}
}
