// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.timestamper.api;

import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;

import java.util.List;

/**
 * The documents timestamped, each carrying its timestamp token, in the order they were sent.
 */
public class ResultTimestamper extends ResultCommon {

	private List<TransportDocument> documentTimestamps;

	public List<TransportDocument> getDocumentTimestamps() {
		return documentTimestamps;
	}

	public void setDocumentTimestamps(List<TransportDocument> documentTimestamps) {
		this.documentTimestamps = documentTimestamps;
	}
}
