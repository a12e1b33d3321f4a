/*
 * Wraps one event as a request: createParameters lets the event fill a fresh map, and getRawInput
 * opens the event's input stream once and caches it until terminate closes it. The resolver
 * factories return null and the other hooks are empty.
 */
package de.obvara.uls.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ULSRequest {

	private final ULSEvent event;

	private InputStream rawInput;

	public ULSRequest(ULSEvent event) {
		this.event = event;
	}

	protected Map createParameters() {
		Map result = new HashMap();
		getEvent().defineParameters(result);
		return result;
	}

	public Object createRequestAttributesResolver() {
		return null;
	}

	public Object createRequestParamsResolver() {
		return null;
	}

	public Object createRequestResolver() {
		return null;
	}

	public ULSEvent getEvent() {
		return event;
	}

	protected InputStream getRawInput() throws IOException {
		if (rawInput == null) {
			rawInput = getEvent().createInputStream();
		}
		return rawInput;
	}

	public void handleError(Throwable exception) {
	}

	public void prepare() throws IOException {
	}

	public void setResponse(ULSResponse response) {
	}

	/**
	 * Close errors are swallowed, and if no stream was ever opened nothing happens.
	 */
	protected void terminate() {
		if (rawInput != null) {
			try {
				rawInput.close();
			} catch (Exception ignore) {
				// ignore in cleanup
			}
		}
	}

}
