// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.timestamper.api;

import de.obvara.cloudsuite.gears.core.service.common.api.RequestCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;

import java.util.List;

public class RequestTimestamperCreate extends RequestCommon {

	private List<TransportDocument> documents;

	public List<TransportDocument> getDocuments() {
		return documents;
	}

	public void setDocuments(List<TransportDocument> documents) {
		this.documents = documents;
	}
}
