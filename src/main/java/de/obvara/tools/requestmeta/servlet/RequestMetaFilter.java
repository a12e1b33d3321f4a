/*
 * Lets each request pass down the filter chain and, once the chain returns or throws, stores a map
 * of the request's metadata in one static deque shared by all filter instances. getRecords hands
 * SvcRequestMetaData a copy of that deque. The deque itself is the lock for both adding and
 * copying.
 */
package de.obvara.tools.requestmeta.servlet;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the metadata of the requests it sees (time, client address, method, URI, headers,
 * status and duration), keeping the last 100, for
 * {@link de.obvara.tools.requestmeta.jaxrs.SvcRequestMetaData}.
 */
public class RequestMetaFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	private static final int MAX_RECORDS = 100;

	/**
	 * Static, so every filter instance and the JAX-RS resource see one shared history.
	 */
	private static final Deque<Map<String, Object>> records = new ArrayDeque<>();

	/**
	 * @return the recorded requests, oldest first
	 */
	public static List<Map<String, Object>> getRecords() {
		synchronized (records) {
			// Copying under the lock gives callers a snapshot they can iterate while new requests
			// keep being added.
			return new ArrayList<>(records);
		}
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		Instant start = Instant.now();
		try {
			chain.doFilter(request, response);
		} finally {
			// Built in finally so a request whose chain threw is still recorded, with whatever
			// status the response holds by then.
			Map<String, Object> record = new LinkedHashMap<>();
			record.put("time", start.toString());
			record.put("remoteAddr", request.getRemoteAddr());
			record.put("method", request.getMethod());
			record.put("uri", request.getRequestURI());
			record.put("query", request.getQueryString());
			Map<String, String> headers = new LinkedHashMap<>();
			for (String name : Collections.list(request.getHeaderNames())) {
				// A header sent more than once becomes one entry, e.g. two Accept lines "a" and
				// "b" give "a,b".
				headers.put(name, String.join(",", Collections.list(request.getHeaders(name))));
			}
			record.put("headers", headers);
			record.put("status", response.getStatus());
			record.put("durationMs", Instant.now().toEpochMilli() - start.toEpochMilli());
			synchronized (records) {
				// When full, the oldest record is dropped first, so the deque holds at most
				// MAX_RECORDS entries.
				if (records.size() == MAX_RECORDS) {
					records.removeFirst();
				}
				records.addLast(record);
			}
		}
	}
}
