// Stands in for the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.standin;

import de.obvara.security.signature.etsi.api.ConformanceLevel;
import de.obvara.security.signature.etsi.api.ConformanceLevelTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the Gears microservice on the loopback address, answering the JSON POSTs of the Gears
 * client at /signer, /timestamper and /validationpipeline (documents as {"name", "content"}, the content in
 * base64). It signs with an EC key pair made at start, so only what this instance signed validates.
 * <ul>
 * <li>signer: signs each document. With the parameter packaging "detached" (the default) the signature
 * comes back beside the document, named document + ".sig"; with "enveloped" the document itself comes back
 * with the signature appended.</li>
 * <li>timestamper: appends to each document a token that binds the document's digest (parameter
 * digestAlgorithm, default SHA-256) to the time, signed the same way.</li>
 * <li>validationpipeline: checks the signatures and tokens in the document and the signatures beside it and
 * answers the main status (TOTAL-PASSED if there was something to check and all passed, else TOTAL-FAILED),
 * the property signaturesMissing where there is no signature, the conformance level reached (B-B if all
 * signatures passed, B-T if each is also covered by a later token), the document, a report and a
 * conformity report against the conformance level asked for.</li>
 * </ul>
 * A parameter is read from the request's args, else from its options. The label and the configuration are
 * written into the signatures, tokens and reports; this stand-in has no other configuration. An appended
 * signature or token is a last line "%GEARS " + JSON that covers the bytes before that line.
 */
public class GearsStandInServer {

	private static final Logger log = LoggerFactory.getLogger(GearsStandInServer.class);

	private static final byte[] TRAILER = "\n%GEARS ".getBytes(StandardCharsets.US_ASCII);

	private static final String ALGORITHM = "SHA256withECDSA";

	private static final List<String> PATHS = List.of("/signer", "/timestamper", "/validationpipeline");

	/**
	 * Starts the server on port (0 for any free one) of the loopback address.
	 */
	public static HttpServer start(int port) throws IOException, GeneralSecurityException {
		GearsStandInServer gears = new GearsStandInServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", gears::handle);
		server.start();
		log.info("Gears stand-in listening on {}", server.getAddress());
		return server;
	}

	/**
	 * @param args
	 *            the port
	 */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	private final ObjectMapper mapper = new ObjectMapper();

	private final KeyPair keyPair;

	private GearsStandInServer() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keyPair = generator.generateKeyPair();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		JsonNode answer;
		try {
			if (!PATHS.contains(path)) {
				status = 404;
				answer = message("Not Found");
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer = message("Method Not Allowed");
			} else {
				JsonNode request = mapper.readTree(exchange.getRequestBody());
				switch (path) {
				case "/signer":
					answer = sign(request);
					break;
				case "/timestamper":
					answer = timestamp(request);
					break;
				default:
					answer = validate(request);
					break;
				}
			}
		} catch (IllegalArgumentException | IOException | NoSuchAlgorithmException e) {
			status = 400;
			answer = message(e.getMessage() == null ? e.toString() : e.getMessage());
		} catch (Exception e) {
			log.error("{} failed", path, e);
			status = 500;
			answer = message(e.toString());
		}
		byte[] body = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private ObjectNode sign(JsonNode request) throws IOException, GeneralSecurityException {
		String packaging = getParameter(request, "packaging", "detached");
		if (!packaging.equals("detached") && !packaging.equals("enveloped")) {
			throw new IllegalArgumentException("Unknown packaging " + packaging + " (detached or enveloped)");
		}
		ObjectNode result = mapper.createObjectNode();
		ArrayNode names = result.putArray("documentNames");
		ArrayNode signatures = result.putArray("signatures");
		for (JsonNode document : request.path("documents")) {
			String name = document.path("name").asText();
			byte[] content = getContent(document);
			ObjectNode signature = createToken("signature", request);
			signature.put("value", sign(content));
			names.add(name);
			if (packaging.equals("enveloped")) {
				signatures.add(createDocument(name, append(content, signature)));
			} else {
				signatures.add(createDocument(name + ".sig", mapper.writeValueAsBytes(signature)));
			}
		}
		return result;
	}

	private ObjectNode timestamp(JsonNode request) throws IOException, GeneralSecurityException {
		String digestAlgorithm = getParameter(request, "digestAlgorithm", "SHA-256");
		ObjectNode result = mapper.createObjectNode();
		ArrayNode timestamps = result.putArray("documentTimestamps");
		for (JsonNode document : request.path("documents")) {
			byte[] content = getContent(document);
			ObjectNode token = createToken("timestamp", request);
			token.put("digestAlgorithm", digestAlgorithm);
			token.put("digest", MessageDigest.getInstance(digestAlgorithm).digest(content));
			token.put("value", sign(getTimestamped(token)));
			timestamps.add(createDocument(document.path("name").asText(), append(content, token)));
		}
		return result;
	}

	private ObjectNode validate(JsonNode request) throws IOException, GeneralSecurityException {
		JsonNode document = request.path("document");
		String name = document.path("name").asText();
		byte[] content = getContent(document);

		// the appended tokens, oldest first, and the versions of the document they cover
		List<ObjectNode> checks = new ArrayList<>();
		List<byte[]> versions = new ArrayList<>();
		byte[] version = content;
		versions.add(version);
		for (int start = findTrailer(version); start >= 0; start = findTrailer(version)) {
			JsonNode token = mapper.readTree(Arrays.copyOfRange(version, start + TRAILER.length, version.length - 1));
			version = Arrays.copyOf(version, start);
			versions.add(version);
			checks.add(0, createCheck(token, "appended", check(token, version)));
		}
		// whether each appended signature is covered by a later timestamp
		boolean covered = true;
		for (ObjectNode check : checks) {
			String type = check.path("type").asText();
			if (type.equals("signature")) {
				covered = false;
			} else if (type.equals("timestamp")) {
				covered = true;
			}
		}
		// the signatures beside the document, each checked against the versions of the document
		JsonNode detachedSignatures = request.path("signatures");
		for (JsonNode detached : detachedSignatures) {
			JsonNode token;
			try {
				token = mapper.readTree(getContent(detached));
			} catch (JsonProcessingException e) {
				continue; // not a signature of this service
			}
			if (!token.path("type").asText().equals("signature")) {
				continue;
			}
			boolean valid = false;
			for (byte[] signed : versions) {
				valid = valid || check(token, signed);
			}
			checks.add(createCheck(token, detached.path("name").asText(), valid));
			covered = false; // a token in the document does not cover a signature beside it
		}

		int signatureCount = 0;
		boolean passed = !checks.isEmpty();
		for (ObjectNode check : checks) {
			if (check.path("type").asText().equals("signature")) {
				signatureCount++;
			}
			passed = passed && check.path("valid").asBoolean();
		}
		String mainStatus = passed ? "TOTAL-PASSED" : "TOTAL-FAILED";
		ConformanceLevel level = !passed || signatureCount == 0 ? null
				: covered ? ConformanceLevel.B_T : ConformanceLevel.B_B;
		ConformanceLevel target = ConformanceLevel.create(request.path("conformanceLevel").asText(null));
		boolean conformant = level != null && !ConformanceLevelTools.isAugmentationNecessary(target, level);

		ObjectNode report = mapper.createObjectNode();
		report.set("label", request.get("label"));
		report.set("configuration", request.get("configuration"));
		report.put("document", name);
		report.put("mainStatus", mainStatus);
		report.put("conformanceLevel", level == null ? null : level.toString());
		report.set("checks", mapper.valueToTree(checks));
		report.set("transform", request.get("transform"));
		ObjectNode conformityReport = mapper.createObjectNode();
		conformityReport.set("label", request.get("label"));
		conformityReport.put("document", name);
		conformityReport.put("conformanceLevel", level == null ? null : level.toString());
		conformityReport.put("targetConformanceLevel", target == null ? null : target.toString());
		conformityReport.put("conformant", conformant);
		conformityReport.set("rule", request.get("rule"));

		ObjectNode result = mapper.createObjectNode();
		result.put("mainStatus", mainStatus);
		result.put("conformanceLevel", level == null ? null : level.toString());
		ObjectNode properties = result.putObject("properties");
		if (signatureCount == 0) {
			properties.put("signaturesMissing", true);
		}
		result.set("document", createDocument(name, content));
		result.set("report", createDocument(name + ".report.json", mapper.writeValueAsBytes(report)));
		result.set("conformityReport",
				createDocument(name + ".conformity.json", mapper.writeValueAsBytes(conformityReport)));
		return result;
	}

	/**
	 * @return whether token is a signature or timestamp token of this service for data
	 */
	private boolean check(JsonNode token, byte[] data) throws IOException, GeneralSecurityException {
		switch (token.path("type").asText()) {
		case "signature":
			return verify(data, token);
		case "timestamp":
			byte[] digest = MessageDigest.getInstance(token.path("digestAlgorithm").asText()).digest(data);
			return Arrays.equals(digest, token.path("digest").binaryValue()) && verify(getTimestamped(token), token);
		default:
			return false;
		}
	}

	private ObjectNode createCheck(JsonNode token, String source, boolean valid) {
		ObjectNode check = mapper.createObjectNode();
		check.put("type", token.path("type").asText());
		check.put("source", source);
		check.set("label", token.get("label"));
		check.set("time", token.get("time"));
		check.put("valid", valid);
		return check;
	}

	private ObjectNode createToken(String type, JsonNode request) {
		ObjectNode token = mapper.createObjectNode();
		token.put("type", type);
		token.set("label", request.get("label"));
		token.set("configuration", request.get("configuration"));
		token.put("time", Instant.now().toString());
		return token;
	}

	/**
	 * @return what the signature of a timestamp token covers: the digest and the time
	 */
	private static byte[] getTimestamped(JsonNode token) {
		return (token.path("digestAlgorithm").asText() + " " + token.path("digest").asText() + " "
				+ token.path("time").asText()).getBytes(StandardCharsets.UTF_8);
	}

	private byte[] sign(byte[] data) throws GeneralSecurityException {
		Signature signer = Signature.getInstance(ALGORITHM);
		signer.initSign(keyPair.getPrivate());
		signer.update(data);
		return signer.sign();
	}

	private boolean verify(byte[] data, JsonNode token) throws IOException, GeneralSecurityException {
		byte[] value = token.path("value").binaryValue();
		if (value == null) {
			return false;
		}
		Signature verifier = Signature.getInstance(ALGORITHM);
		verifier.initVerify(keyPair.getPublic());
		verifier.update(data);
		try {
			return verifier.verify(value);
		} catch (SignatureException e) {
			return false; // not a signature value at all
		}
	}

	/**
	 * @return the document's content with token appended as its last line
	 */
	private byte[] append(byte[] content, JsonNode token) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(content);
		out.write(TRAILER);
		out.write(mapper.writeValueAsBytes(token));
		out.write('\n');
		return out.toByteArray();
	}

	/**
	 * @return where the appended token that ends data starts, or -1 if none does
	 */
	private static int findTrailer(byte[] data) {
		if (data.length == 0 || data[data.length - 1] != '\n') {
			return -1;
		}
		int start = data.length - 2;
		while (start >= 0 && data[start] != '\n') {
			start--;
		}
		if (start < 0 || data.length - 1 - start < TRAILER.length) {
			return -1;
		}
		return Arrays.equals(data, start, start + TRAILER.length, TRAILER, 0, TRAILER.length) ? start : -1;
	}

	private ObjectNode createDocument(String name, byte[] content) {
		ObjectNode document = mapper.createObjectNode();
		document.put("name", name);
		document.put("content", content);
		return document;
	}

	private ObjectNode message(String message) {
		return mapper.createObjectNode().put("message", message);
	}

	private static byte[] getContent(JsonNode document) throws IOException {
		JsonNode content = document.path("content");
		if (!content.isTextual()) {
			throw new IllegalArgumentException("No content in document " + document.path("name").asText());
		}
		return content.binaryValue();
	}

	/**
	 * @return the parameter name from the request's args, else from its options, else defaultValue
	 */
	private static String getParameter(JsonNode request, String name, String defaultValue) {
		JsonNode value = request.path("args").path(name);
		if (value.isMissingNode() || value.isNull()) {
			value = request.path("options").path(name);
		}
		return value.isMissingNode() || value.isNull() ? defaultValue : value.asText();
	}
}
