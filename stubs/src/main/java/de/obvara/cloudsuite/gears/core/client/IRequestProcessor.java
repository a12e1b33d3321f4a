// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

import java.net.http.HttpRequest;

/**
 * Applied by the {@link Protocol} to each request before it is sent, for example to authenticate it.
 */
public interface IRequestProcessor {

	void process(HttpRequest.Builder request);
}
