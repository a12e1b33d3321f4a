/*
 * Starts a local HTTP server through GearsStandInServer, writes one container JSON per id into the
 * profile's containers folder and then starts the application, which loads them. The tests drop
 * files into a container's in folder and poll for results in its out or err folder. The containers
 * differ in service class, port, autostart, an unknown monitor key, a missing implementor and a
 * locked monitor folder. The validator test first runs a file through the detached container to
 * obtain a signature to check. The registry is process-wide, so stop() unregisters every id after
 * closing the context.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.cloudsuite.gears.fsm.main.UnlicensedMain;
import de.obvara.cloudsuite.gears.standin.GearsStandInServer;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.IServiceContainerRegistry;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.file.FileTools;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.sun.net.httpserver.HttpServer;

/**
 * The FSM as users run it: container JSON files in the container folder, loaded and started with
 * the application, each watching its own folders and calling the stand-in Gears server.
 */
@ExtendWith(OutputCaptureExtension.class)
class FsmContainersTest {

	/**
	 * Each id written in start(); stop() looks each one up in the shared registry and unregisters
	 * it.
	 */
	private static final List<String> IDS = List.of("sign", "detached", "stamp", "check", "down", "manual",
			"unknown", "noimpl", "blocked");

	@TempDir
	static Path profile;

	private static HttpServer gears;

	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		gears = GearsStandInServer.start(0);
		int port = gears.getAddress().getPort();
		int closedPort;
		// Binding port 0 and closing the socket again yields a port with nothing listening, so
		// every call from the down container fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Path dir = Files.createDirectories(profile.resolve("containers"));
		// The arguments are the id, the service class name, the server port, extra monitor JSON
		// that starts with a comma, and the body of the request object; enveloped packaging puts
		// the signature inside the output file.
		write(dir, "sign", "FsmSignerService", port, "", "\"args\": {\"packaging\": \"enveloped\"}");
		write(dir, "detached", "FsmSignerService", port, "", "\"label\": \"beside\"");
		write(dir, "stamp", "FsmTimestamperService", port, "", "\"label\": \"stamp\"");
		// The output name template puts result, conformance and conformance level before the file
		// name, so a valid B-B check turns v.txt into valid-conformant-B-B-v.txt; files ending in
		// sig travel with their document.
		write(dir, "check", "FsmValidatorService", port, ", \"attachmentExtension\": \"sig\", \"outputFilename\": "
				+ "\"${event.attributes.result}-${event.attributes.conformance}-${event.attributes.conformanceLevel}-${file.name}\"",
				"\"conformanceLevel\": \"B-B\"");
		write(dir, "down", "FsmSignerService", closedPort, "", "\"label\": \"down\"");
		write(dir, "manual", "FsmSignerService", port, "", "\"label\": \"manual\"");
		write(dir, "unknown", "FsmSignerService", port, ", \"unknownKey\": 1", "\"label\": \"unknown\"");
		// another holder has locked its monitor folder, so it fails to start
		write(dir, "blocked", "FsmSignerService", port, "", "");
		// The lock is taken before the application starts, so this container fails to start while
		// the others go on.
		FileTools.lock(Files.createDirectories(profile.resolve("blocked/in")).toFile());
		// Written by hand without an implementor, so loading refuses it with "implementor must not
		// be null".
		Files.writeString(dir.resolve("noimpl.json"), "{\"monitor\": {}, \"service\": {\"args\": {}}}");
		context = UnlicensedMain.start("--server.port=0", "--cloudsuite.profile.dir=" + profile);
	}

	private static void write(Path dir, String id, String implementor, int port, String monitor, String request)
			throws IOException {
		// Backslashes become slashes so that Windows paths stay valid inside the JSON strings.
		String root = profile.resolve(id).toString().replace('\\', '/');
		boolean autostart = !id.equals("manual");
		// Format indexes: 1 root, 2 extra monitor JSON, 3 service class, 4 port, 5 request fields,
		// 6 autostart; the root is reused for the in, out and err folders.
		Files.writeString(dir.resolve(id + ".json"), """
				{"monitor": {"monitorDir": "%1$s/in", "outputDir": "%1$s/out", "errorDir": "%1$s/err",
				  "monitorDelay": 1, "testDelay": 50, "autostart": %6$s %2$s},
				 "service": {"implementor": "de.obvara.cloudsuite.gears.fsm.servicecontainer.service.%3$s",
				  "args": {"gearsConfig": {"baseUrl": "http://127.0.0.1:%4$d"}, "request": {%5$s}}}}
				""".formatted(root, monitor, implementor, port, request, autostart));
	}

	@AfterAll
	static void stop() {
		if (context != null) {
			context.close();
		}
		// stop(0) stops the HTTP server without waiting for open exchanges.
		gears.stop(0);
		IServiceContainerRegistry registry = ServiceContainerRegistry.get();
		for (String id : IDS) {
			registry.unregisterServiceContainer(registry.lookupServiceContainer(id));
		}
	}

	@Test
	void signerPutsTheSignatureInTheFileOrBesideIt() throws Exception {
		Files.writeString(profile.resolve("sign/in/a.txt"), "hello");
		Files.writeString(profile.resolve("detached/in/a.txt"), "hello");

		// Enveloped: the output holds the original text, a newline and then a %GEARS line of type
		// signature.
		assertThat(await(profile.resolve("sign/out/a.txt"))).startsWith("hello\n%GEARS {\"type\":\"signature\"");
		// Detached: the signature goes to a.txt.sig beside an unchanged a.txt and carries the
		// request's label.
		assertThat(await(profile.resolve("detached/out/a.txt.sig"))).contains("\"label\":\"beside\"");
		assertThat(profile.resolve("detached/out/a.txt")).hasContent("hello");

		// a second file of the same name takes the collision name, and its signature goes along
		Files.writeString(profile.resolve("detached/in/a.txt"), "again");
		// a.txt is already in out, so the second file gets a numbered collision name such as
		// a.1.txt, and its signature follows it; dropping ".sig" gives the document's name.
		String signature = awaitName(profile.resolve("detached/out"), "a\\.\\d+\\.txt\\.sig");
		assertThat(profile.resolve("detached/out").resolve(signature.replace(".sig", ""))).hasContent("again");
		// The sign container has moved its input away, so nothing is left in its in folder.
		assertThat(profile.resolve("sign/in")).isEmptyDirectory();
	}

	@Test
	void timestamperReplacesTheFileWithTheTimestampDocument() throws Exception {
		Files.writeString(profile.resolve("stamp/in/b.txt"), "hello");

		assertThat(await(profile.resolve("stamp/out/b.txt"))).startsWith("hello\n%GEARS {\"type\":\"timestamp\"")
				.contains("\"label\":\"stamp\"");
	}

	@Test
	void validatorPutsTheReportsBesideAndTheResultIntoTheOutputName() throws Exception {
		// a document and its signature beside it, as the signer makes them
		Files.writeString(profile.resolve("detached/in/v.txt"), "to check");
		// The detached signature of v.txt is given to the validator under the name v.sig, so it is
		// v.txt's attachment there.
		String signature = await(profile.resolve("detached/out/v.txt.sig"));
		Files.writeString(profile.resolve("check/in/v.sig"), signature);
		Files.writeString(profile.resolve("check/in/v.txt"), "to check");

		Path out = profile.resolve("check/out");
		// The reports land beside the document under its output name plus .report.json and
		// .conformity.json, and the attachment gets the same prefix.
		assertThat(await(out.resolve("valid-conformant-B-B-v.txt"))).isEqualTo("to check");
		assertThat(await(out.resolve("valid-conformant-B-B-v.txt.report.json")))
				.contains("\"mainStatus\":\"TOTAL-PASSED\"");
		assertThat(await(out.resolve("valid-conformant-B-B-v.txt.conformity.json")))
				.contains("\"conformant\":true");
		assertThat(out.resolve("valid-conformant-B-B-v.sig")).hasContent(signature);
	}

	@Test
	void failedCallGoesToErrorDir() throws Exception {
		Files.writeString(profile.resolve("down/in/c.txt"), "hello");

		// The call to the closed port fails, so the file goes to err unchanged and out stays
		// empty.
		assertThat(await(profile.resolve("down/err/c.txt"))).isEqualTo("hello");
		assertThat(profile.resolve("down/out")).isEmptyDirectory();
	}

	@Test
	void containerFilesAreLoadedAndBadOnesRefusedWithTheirErrorAndOneFailingToStartStopsNoOther(
			CapturedOutput output) {
		IServiceContainerRegistry registry = ServiceContainerRegistry.get();
		for (String id : List.of("sign", "detached", "stamp", "check", "down")) {
			// as(id) names the container in the failure message.
			assertThat(registry.lookupServiceContainer(id).isStarted()).as(id).isTrue();
		}
		IServiceContainerContainer manual = registry.lookupServiceContainer("manual");
		// manual and blocked are loaded but not started, one for autostart off and one for its
		// locked folder; the refused files are not registered at all.
		assertThat(manual.isStarted()).isFalse();
		assertThat(registry.lookupServiceContainer("blocked").isStarted()).isFalse();
		assertThat(registry.lookupServiceContainer("unknown")).isNull();
		assertThat(registry.lookupServiceContainer("noimpl")).isNull();
		// The captured log holds both refusal reasons and the start failure.
		assertThat(output).contains("\"unknownKey\" is an unrecognized property")
				.contains("implementor must not be null").contains("Error starting container");
	}

	private static String await(Path file) throws Exception {
		// Polls every 100 ms up to 150 times, about 15 seconds; if the file never appears,
		// readString throws NoSuchFileException.
		for (int i = 0; i < 150 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		// the file is moved into place whole
		return Files.readString(file);
	}

	private static String awaitName(Path dir, String regex) throws Exception {
		// Polls the folder listing on the same 15-second schedule and matches whole file names
		// against the regex, closing each listing stream before it sleeps.
		for (int i = 0; i < 150; i++) {
			try (Stream<Path> files = Files.list(dir)) {
				Optional<String> name = files.map(file -> file.getFileName().toString())
						.filter(fileName -> fileName.matches(regex)).findAny();
				if (name.isPresent()) {
					return name.get();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + regex + " in " + dir);
	}
}
