/*
 * Pairs a response with its event, and every lifecycle hook here is empty.
 */
package de.obvara.uls.kernel;

public class ULSResponse {

	private final ULSEvent event;

	public ULSResponse(ULSEvent event) {
		this.event = event;
	}

	public ULSEvent getEvent() {
		return event;
	}

	public void handleError(Throwable exception) {
	}

	public void prepare() {
	}

	public void setRequest(ULSRequest request) {
	}

	public void terminate() {
	}

}
