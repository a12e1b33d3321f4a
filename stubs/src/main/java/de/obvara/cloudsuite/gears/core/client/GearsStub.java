// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.client;

import de.obvara.cloudsuite.gears.core.service.common.api.RequestCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.cloudsuite.gears.core.service.signer.api.RequestSignerCreate;
import de.obvara.cloudsuite.gears.core.service.signer.api.ResultSigner;
import de.obvara.cloudsuite.gears.core.service.timestamper.api.RequestTimestamperCreate;
import de.obvara.cloudsuite.gears.core.service.timestamper.api.ResultTimestamper;
import de.obvara.cloudsuite.gears.validator.service.conformitychecker.api.DtoConformityCheckerRule;
import de.obvara.cloudsuite.gears.validator.service.reportcreator.api.DtoReportCreatorTransform;
import de.obvara.cloudsuite.gears.validator.service.validationpipeline.api.RequestValidationPipelineCreate;
import de.obvara.cloudsuite.gears.validator.service.validationpipeline.api.ResultValidationPipeline;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The client of the Gears microservice. Each create call posts the request as JSON to the service
 * ("signer", "timestamper", "validationpipeline" below the base URL), documents as {"name", "content"} with
 * the content in base64, and reads the service's answer; the documents in it are written to temporary files,
 * which the caller deletes through their locators.
 */
public class GearsStub {

	private final ObjectMapper mapper = new ObjectMapper();

	private final Protocol protocol;

	public GearsStub(Protocol protocol) {
		this.protocol = protocol;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public ConversationStub createSigner(RequestSignerCreate request) throws GearsServiceException {
		try {
			ObjectNode json = toJson(request);
			json.set("documents", toJson(request.getDocuments()));
			JsonNode answer = call("signer", json);
			ResultSigner result = new ResultSigner();
			result.setDocumentNames(mapper.convertValue(answer.get("documentNames"), new TypeReference<List<String>>() {
			}));
			result.setSignatures(readDocuments(answer.get("signatures")));
			return new ConversationStub(result);
		} catch (IOException e) {
			throw new GearsServiceException(e.toString(), e);
		}
	}

	public ConversationStub createTimestamper(RequestTimestamperCreate request) throws GearsServiceException {
		try {
			ObjectNode json = toJson(request);
			json.set("documents", toJson(request.getDocuments()));
			JsonNode answer = call("timestamper", json);
			ResultTimestamper result = new ResultTimestamper();
			result.setDocumentTimestamps(readDocuments(answer.get("documentTimestamps")));
			return new ConversationStub(result);
		} catch (IOException e) {
			throw new GearsServiceException(e.toString(), e);
		}
	}

	public ConversationStub createValidationPipeline(RequestValidationPipelineCreate request)
			throws GearsServiceException {
		try {
			ObjectNode json = toJson(request);
			json.set("document", toJson(request.getDocument()));
			json.set("signatures", toJson(request.getSignatures()));
			if (request.getConformanceLevel() != null) {
				json.put("conformanceLevel", request.getConformanceLevel().toString());
			}
			DtoReportCreatorTransform transform = request.getTransform();
			if (transform != null) {
				json.set("transform", toJson(transform.getImplementation(), transform.getArgs()));
			}
			DtoConformityCheckerRule rule = request.getRule();
			if (rule != null) {
				json.set("rule", toJson(rule.getImplementation(), rule.getArgs()));
			}
			JsonNode answer = call("validationpipeline", json);
			ResultValidationPipeline result = new ResultValidationPipeline();
			result.setMainStatus(answer.path("mainStatus").asText(null));
			result.setConformanceLevel(answer.path("conformanceLevel").asText(null));
			result.setProperties(mapper.convertValue(answer.get("properties"), new TypeReference<Map<String, Object>>() {
			}));
			result.setDocument(readDocument(answer.get("document")));
			result.setReport(readDocument(answer.get("report")));
			result.setConformityReport(readDocument(answer.get("conformityReport")));
			return new ConversationStub(result);
		} catch (IOException e) {
			throw new GearsServiceException(e.toString(), e);
		}
	}

	private JsonNode call(String path, ObjectNode request) throws GearsServiceException, IOException {
		HttpResponse<byte[]> response = protocol.post(path, mapper.writeValueAsBytes(request));
		if (response.statusCode() / 100 != 2) {
			throw new GearsServiceException(getErrorMessage(response));
		}
		return mapper.readTree(response.body());
	}

	/**
	 * @return the message of the service's JSON answer, or else the answer's text
	 */
	private String getErrorMessage(HttpResponse<byte[]> response) {
		String body = new String(response.body(), StandardCharsets.UTF_8);
		try {
			JsonNode message = mapper.readTree(body).get("message");
			if (message != null && message.isTextual()) {
				return message.asText();
			}
		} catch (JsonProcessingException e) {
			// not JSON: the text is the message
		}
		return body.isBlank() ? "HTTP status " + response.statusCode() : body;
	}

	private ObjectNode toJson(RequestCommon request) {
		ObjectNode json = mapper.createObjectNode();
		json.put("label", request.getLabel());
		json.put("configuration", request.getConfiguration());
		json.set("options", toJson(request.getOptions()));
		json.set("variables", toJson(request.getVariables()));
		json.set("args", toJson(request.getArgs()));
		return json;
	}

	private JsonNode toJson(IArgs args) {
		return args == null ? null : mapper.valueToTree(ArgTools.toJavaDeep(args));
	}

	private ObjectNode toJson(Object implementation, Map<String, Object> args) {
		ObjectNode json = mapper.createObjectNode();
		json.set("implementation", mapper.valueToTree(toJava(implementation)));
		ObjectNode argsJson = json.putObject("args");
		for (Map.Entry<String, Object> entry : args.entrySet()) {
			argsJson.set(entry.getKey(), mapper.valueToTree(toJava(entry.getValue())));
		}
		return json;
	}

	private static Object toJava(Object value) {
		return value instanceof IArgs ? ArgTools.toJavaDeep((IArgs) value) : value;
	}

	private ArrayNode toJson(List<TransportDocument> documents) throws IOException {
		if (documents == null) {
			return null;
		}
		ArrayNode json = mapper.createArrayNode();
		for (TransportDocument document : documents) {
			json.add(toJson(document));
		}
		return json;
	}

	private ObjectNode toJson(TransportDocument document) throws IOException {
		if (document == null) {
			return null;
		}
		ObjectNode json = mapper.createObjectNode();
		json.put("name", document.getName());
		json.put("content", Files.readAllBytes(Path.of(document.getLocator().getPath())));
		return json;
	}

	private List<TransportDocument> readDocuments(JsonNode json) throws IOException {
		if (json == null || !json.isArray()) {
			return null;
		}
		List<TransportDocument> documents = new ArrayList<>();
		for (JsonNode document : json) {
			documents.add(readDocument(document));
		}
		return documents;
	}

	/**
	 * @return the document with its content written to a temporary file, or null if json is none
	 */
	private TransportDocument readDocument(JsonNode json) throws IOException {
		if (json == null || !json.isObject()) {
			return null;
		}
		Path file = Files.createTempFile("gears", null);
		Files.write(file, json.path("content").binaryValue());
		TransportDocument document = new TransportDocument();
		document.setName(json.path("name").asText(null));
		document.setContent(new FileLocator(file.toFile()));
		return document;
	}
}
