// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.validator.service.validationpipeline.api;

import de.obvara.cloudsuite.gears.core.service.common.api.RequestCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.cloudsuite.gears.validator.service.augmentor.api.ConformanceLevel;
import de.obvara.cloudsuite.gears.validator.service.conformitychecker.api.DtoConformityCheckerRule;
import de.obvara.cloudsuite.gears.validator.service.reportcreator.api.DtoReportCreatorTransform;

import java.util.List;

/**
 * Validates a document and the signatures beside it, and checks the conformance level reached against
 * the one asked for.
 */
public class RequestValidationPipelineCreate extends RequestCommon {

	private TransportDocument document;

	private List<TransportDocument> signatures;

	private ConformanceLevel conformanceLevel;

	private DtoReportCreatorTransform transform;

	private DtoConformityCheckerRule rule;

	public TransportDocument getDocument() {
		return document;
	}

	public void setDocument(TransportDocument document) {
		this.document = document;
	}

	public List<TransportDocument> getSignatures() {
		return signatures;
	}

	public void setSignatures(List<TransportDocument> signatures) {
		this.signatures = signatures;
	}

	public ConformanceLevel getConformanceLevel() {
		return conformanceLevel;
	}

	public void setConformanceLevel(ConformanceLevel conformanceLevel) {
		this.conformanceLevel = conformanceLevel;
	}

	public DtoReportCreatorTransform getTransform() {
		return transform;
	}

	public void setTransform(DtoReportCreatorTransform transform) {
		this.transform = transform;
	}

	public DtoConformityCheckerRule getRule() {
		return rule;
	}

	public void setRule(DtoConformityCheckerRule rule) {
		this.rule = rule;
	}
}
