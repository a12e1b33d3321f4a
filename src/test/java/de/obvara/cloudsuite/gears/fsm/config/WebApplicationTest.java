/*
 * Starts the application once with the default profile and a temp profile folder that holds an
 * i18n bundle, then sends plain HTTP requests to check the REST resources, where the web UI comes
 * from and what the servlet filters set up for each request. FilterProbe is a JAX-RS resource,
 * reached as /api/test/filters, that reports the correlation id from the MDC, the NLS locale and
 * the number of attachments it sees. The tests share the context, port and profile folder, so UI
 * files written by one test are visible to requests made later.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.obvara.cloudsuite.gears.fsm.main.UnlicensedMain;
import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.nls.NlsContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The application with the default profile, asked over HTTP: the REST resources, the web UI and
 * the servlet filters.
 */
@ExtendWith(OutputCaptureExtension.class)
class WebApplicationTest {

	/**
	 * Shows what the filters set up for a request: correlation id (MDC), NLS locale and the number
	 * of attachments found on the thread (one is added each time).
	 */
	@Path("/test/filters")
	public static class FilterProbe {

		@GET
		public String probe() {
			// The attachments are counted before one is added, so the count shows what earlier
			// requests left on this thread, and the added one is what later requests must not see.
			int attachments = AttachmentTools.getAttachments().size();
			AttachmentTools.addAttachments(List.of(new Attachment("probe", "probe")));
			return MDC.get("correlationId") + " " + NlsContext.get().getLocale().toLanguageTag() + " "
					+ attachments;
		}
	}

	private static final HttpClient client = HttpClient.newHttpClient();

	@TempDir
	static java.nio.file.Path profile;

	private static ConfigurableApplicationContext context;

	private static int port;

	@BeforeAll
	static void start() throws Exception {
		java.nio.file.Path i18n = Files.createDirectories(profile.resolve("config/shared/i18n"));
		Files.writeString(i18n.resolve("fsmtest.properties"), "title=Folders\nbutton.start=Start\nbutton.stop=Stop\n");
		// The German file has no button.stop, so that key has to come from the base file.
		Files.writeString(i18n.resolve("fsmtest_de.properties"), "title=Ordner\nbutton.start=Starten\n");
		context = UnlicensedMain.start("--server.port=0", "--cloudsuite.profile.dir=" + profile);
		port = ((WebServerApplicationContext) context).getWebServer().getPort();
	}

	@AfterAll
	static void stop() {
		if (context != null) {
			context.close();
		}
	}

	private static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		// Names and values alternate, so headers must have an even length, and the call is skipped
		// when none are given.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void restResourcesAnswerProbeAndMessages() throws Exception {
		HttpResponse<String> first = get("/api/v1/auth/probe");
		assertThat(first.statusCode()).isEqualTo(200);
		// Two probe calls must return different UUIDs, and UUID.fromString also fails if a body is
		// not a UUID.
		assertThat(UUID.fromString(first.body())).isNotEqualTo(UUID.fromString(get("/api/v1/auth/probe").body()));

		// the i18n folder's bundle in German (falling back to its base file), then the class path's
		HttpResponse<String> messages = get("/api/v1/nls/messages/de?baseName=fsmtest");
		assertThat(messages.statusCode()).isEqualTo(200);
		// Dotted keys come back nested, so button.start becomes "start" under "button"; "reset" is
		// in neither file written in start().
		assertThat(new ObjectMapper().readValue(messages.body(), Map.class)).isEqualTo(Map.of("title", "Ordner",
				"button", Map.of("start", "Starten", "stop", "Stop", "reset", "Reset")));
	}

	@Test
	void webUiComesFromTheProfileFolderFirst() throws Exception {
		String plain = "The web application is not installed";
		// Before the profile folder has UI files, "/" and /ng/index.html give the page with this
		// text and main.js comes from the class path.
		assertThat(get("/").body()).contains(plain);
		assertThat(get("/ng/index.html").body()).contains(plain);
		assertThat(get("/ng/main.js").body()).isEqualTo("classpath main.js\n");

		java.nio.file.Path ng = Files.createDirectories(profile.resolve("ui/ng"));
		Files.writeString(ng.resolve("index.html"), "profile index");
		Files.writeString(ng.resolve("main.js"), "profile main.js");
		// Once the files exist they win over the class path, and a deep path under /ng with no
		// file of its own also gets index.html.
		assertThat(get("/").body()).isEqualTo("profile index");
		assertThat(get("/ng/folders/edit").body()).isEqualTo("profile index");
		assertThat(get("/ng/main.js").body()).isEqualTo("profile main.js");
		// A missing script is not answered with index.html but with 404.
		assertThat(get("/ng/missing.js").statusCode()).isEqualTo(404);
		// the request metadata service is there with the dev profile only
		assertThat(get("/api/v1/requestmeta").statusCode()).isEqualTo(404);
	}

	@Test
	void filtersSetUpEachRequest(CapturedOutput output) throws Exception {
		HttpResponse<String> response = get("/api/test/filters?n=1", "X-Correlation-ID", "corr-1",
				"Accept-Language", "de-CH");
		// The incoming correlation id is echoed in the response header and put into the MDC, de-CH
		// from Accept-Language becomes the NLS locale, and the count is 0.
		assertThat(response.headers().firstValue("X-Correlation-ID")).hasValue("corr-1");
		assertThat(response.body()).isEqualTo("corr-1 de-CH 0");
		// The access log line may appear after the response arrives, so it is awaited for up to 5
		// seconds.
		await().atMost(Duration.ofSeconds(5))
				.until(() -> output.getOut().contains("127.0.0.1 \"GET /api/test/filters?n=1 HTTP/1.1\" 200 "));

		// a new correlation id each time, and no attachments left from requests before on the
		// same pooled thread
		for (int i = 0; i < 12; i++) {
			// Without request headers the filter creates a correlation id, which must parse as a
			// UUID, and the locale is the JVM default.
			response = get("/api/test/filters");
			String id = response.headers().firstValue("X-Correlation-ID").orElseThrow();
			assertThat(response.body()).isEqualTo(id + " " + Locale.getDefault().toLanguageTag() + " 0");
			assertThat(UUID.fromString(id)).isNotNull();
		}
	}
}
