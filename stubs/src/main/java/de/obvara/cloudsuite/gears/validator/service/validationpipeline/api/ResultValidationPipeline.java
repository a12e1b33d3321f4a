// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.validator.service.validationpipeline.api;

import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;

import java.util.Map;

/**
 * The outcome of a validation: the main status (TOTAL-PASSED or TOTAL-FAILED), the conformance level
 * reached (null if none), properties such as signaturesMissing, the document, a report and a conformity
 * report.
 */
public class ResultValidationPipeline extends ResultCommon {

	private String mainStatus;

	private String conformanceLevel;

	private Map<String, Object> properties;

	private TransportDocument document;

	private TransportDocument report;

	private TransportDocument conformityReport;

	public String getMainStatus() {
		return mainStatus;
	}

	public void setMainStatus(String mainStatus) {
		this.mainStatus = mainStatus;
	}

	public String getConformanceLevel() {
		return conformanceLevel;
	}

	public void setConformanceLevel(String conformanceLevel) {
		this.conformanceLevel = conformanceLevel;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public TransportDocument getDocument() {
		return document;
	}

	public void setDocument(TransportDocument document) {
		this.document = document;
	}

	public TransportDocument getReport() {
		return report;
	}

	public void setReport(TransportDocument report) {
		this.report = report;
	}

	public TransportDocument getConformityReport() {
		return conformityReport;
	}

	public void setConformityReport(TransportDocument conformityReport) {
		this.conformityReport = conformityReport;
	}
}
