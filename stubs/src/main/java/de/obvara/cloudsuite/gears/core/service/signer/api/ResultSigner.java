// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.signer.api;

import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;

import java.util.List;

/**
 * The names of the documents signed and their signatures, in the same order. A signature named like its
 * document is the signed document itself; any other is a signature beside the document.
 */
public class ResultSigner extends ResultCommon {

	private List<String> documentNames;

	private List<TransportDocument> signatures;

	public List<String> getDocumentNames() {
		return documentNames;
	}

	public void setDocumentNames(List<String> documentNames) {
		this.documentNames = documentNames;
	}

	public List<TransportDocument> getSignatures() {
		return signatures;
	}

	public void setSignatures(List<TransportDocument> signatures) {
		this.signatures = signatures;
	}
}
