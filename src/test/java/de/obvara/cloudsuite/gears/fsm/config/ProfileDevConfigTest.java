/*
 * Starts the application once for all tests with the dev profile, on a free port and with a
 * profile folder that is only created by the start, then checks over HTTP that requests are
 * recorded and served back as JSON by /api/v1/requestmeta. start() sets the shared context and
 * port that get() and stop() use. Every request sent through get() carries an X-Meta-Test header,
 * so the recorded headers can be checked.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obvara.cloudsuite.gears.fsm.main.UnlicensedMain;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The application with the dev profile: the request metadata filter and service.
 */
@ExtendWith(OutputCaptureExtension.class)
class ProfileDevConfigTest {

	private static final HttpClient client = HttpClient.newHttpClient();

	@TempDir
	static Path temp;

	private static ConfigurableApplicationContext context;

	private static int port;

	@BeforeAll
	static void start() {
		// a profile folder that does not exist yet: the start creates it
		context = UnlicensedMain.start("--server.port=0", "--spring.profiles.active=dev",
				"--cloudsuite.profile.dir=" + temp.resolve("profile"));
		// Port 0 lets the server choose a free port, so the real port is read back from the
		// running web server for get() to use.
		port = ((WebServerApplicationContext) context).getWebServer().getPort();
	}

	@AfterAll
	static void stop() {
		// context stays null if the start threw, and closing is then skipped.
		if (context != null) {
			context.close();
		}
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("X-Meta-Test", "dev").build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	@SuppressWarnings("unchecked")
	void requestMetadataIsRecordedAndServed(CapturedOutput output) throws Exception {
		assertThat(output).contains("The 'dev' profile is active");
		// The UI file is written after the start, so /ng/app.js must be served from the profile
		// folder as it is at request time.
		Files.createDirectories(temp.resolve("profile/ui/ng"));
		Files.writeString(temp.resolve("profile/ui/ng/app.js"), "app");
		assertThat(get("/ng/app.js").body()).isEqualTo("app");
		assertThat(get("/api/v1/auth/probe").statusCode()).isEqualTo(200);
		get("/");

		HttpResponse<String> response = get("/api/v1/requestmeta");
		assertThat(response.statusCode()).isEqualTo(200);
		List<Map<String, Object>> records = new ObjectMapper().readValue(response.body(), new TypeReference<>() {
		});
		// The static file and the probe must be among the records, while the request to "/" made
		// above must not be.
		assertThat(records).extracting(r -> r.get("uri")).contains("/ng/app.js", "/api/v1/auth/probe")
				.doesNotContain("/");
		// reduce((a, b) -> b) keeps the last matching record, so the latest probe is checked if
		// the URI was recorded more than once.
		Map<String, Object> probe = records.stream().filter(r -> r.get("uri").equals("/api/v1/auth/probe"))
				.reduce((a, b) -> b).orElseThrow();
		assertThat(probe).containsEntry("method", "GET").containsEntry("status", 200);
		// The header was sent as "X-Meta-Test" but is looked up under its lower-case name.
		assertThat((Map<String, Object>) probe.get("headers")).containsEntry("x-meta-test", "dev");
	}
}
