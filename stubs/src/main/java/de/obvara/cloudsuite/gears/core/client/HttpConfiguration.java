// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import java.time.Duration;

/**
 * The timeouts of the HTTP calls to the Gears microservice, in milliseconds in the args: connectTimeout
 * (default 10000) and requestTimeout (default 300000).
 */
public class HttpConfiguration {

	private static final String ARG_CONNECT_TIMEOUT = "connectTimeout";

	private static final String ARG_REQUEST_TIMEOUT = "requestTimeout";

	public static HttpConfiguration createDefault() {
		return new HttpConfiguration();
	}

	/**
	 * @return the configuration in the args named name, or null if there is none
	 */
	public static HttpConfiguration get(IArgs args, String name) {
		IArgs httpArgs = ArgTools.getArgs(args, name, null);
		if (httpArgs == null) {
			return null;
		}
		HttpConfiguration configuration = createDefault();
		configuration.connectTimeout = getMillis(httpArgs, ARG_CONNECT_TIMEOUT, configuration.connectTimeout);
		configuration.requestTimeout = getMillis(httpArgs, ARG_REQUEST_TIMEOUT, configuration.requestTimeout);
		return configuration;
	}

	private static Duration getMillis(IArgs args, String name, Duration defaultValue) {
		Object value = args.get(name);
		if (value == null) {
			return defaultValue;
		}
		return Duration.ofMillis(((Number) value).longValue());
	}

	private Duration connectTimeout = Duration.ofSeconds(10);

	private Duration requestTimeout = Duration.ofMinutes(5);

	Duration getConnectTimeout() {
		return connectTimeout;
	}

	Duration getRequestTimeout() {
		return requestTimeout;
	}
}
