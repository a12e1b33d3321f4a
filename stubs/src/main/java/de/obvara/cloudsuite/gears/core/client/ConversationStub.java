// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;

/**
 * A conversation created on the Gears microservice, holding the result that the service answered.
 */
public class ConversationStub {

	private final ResultCommon result;

	ConversationStub(ResultCommon result) {
		this.result = result;
	}

	public ResultCommon getResult() {
		return result;
	}
}
