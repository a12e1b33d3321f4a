// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client.auth;

import de.obvara.cloudsuite.gears.core.client.IRequestProcessor;

import java.net.http.HttpRequest;

/**
 * Sends requests without authentication.
 */
public class NoopRemoteAuthenticator implements IRequestProcessor {

	public static final NoopRemoteAuthenticator INSTANCE = new NoopRemoteAuthenticator();

	@Override
	public void process(HttpRequest.Builder request) {
	}
}
