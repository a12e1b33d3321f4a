/*
 * Starts an HTTP service container with the default protocol servlet and one service at context
 * "/" and service path "/", then calls it over a real socket. Each request the service gets is
 * recorded in calls before it is handed to the body field, which a test may swap to change the
 * answer. The tests cover how the service name is chosen, which system calls never reach the
 * service, how parameters and the request body become arguments, how the result is encoded, and
 * which status and body failures get. setUp starts the container before each test and tearDown
 * stops it after.
 */
package de.obvara.service.servlet.sif;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;
import de.obvara.service.uls.http.HttpServiceRunner;
import de.obvara.service.uls.http.HttpServiceRunner.Reply;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.result.LocatorBasedResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SIF servlet as the program runs it: the default protocol servlet of an HTTP service
 * container, reached over a socket.
 */
class ServiceServletTest {

	@TempDir
	Path dir;

	/**
	 * The service runs on the container's request threads while the test thread reads this list,
	 * so it is a copy-on-write list.
	 */
	private final List<IServiceRequest> calls = new CopyOnWriteArrayList<>();

	/**
	 * Written by the test thread and read on request threads, hence volatile; the default answers
	 * with the request name, which the name test relies on.
	 */
	private volatile HttpServiceRunner.Body body = request -> request.getName();

	private HttpServiceRunner server;

	@BeforeEach
	void setUp() throws Exception {
		// A null protocol servlet picks the default one, and port 0 lets the container bind a free
		// port, which send then reads back through getCurrentPort.
		server = new HttpServiceRunner(null, dir.toFile(), 0).publish("/", "/", request -> {
			// The request is recorded before the body runs, so calls also holds requests whose
			// body throws.
			calls.add(request);
			return body.run(request);
		}).start();
	}

	@AfterEach
	void tearDown() {
		server.close();
	}

	@Test
	void nameComesFromNameArgumentThenFirstPathSegmentThenOnService() throws Exception {
		// With no _name argument the first path segment, "verify", becomes the name.
		assertThat(server.get("/verify/doc.pdf").body()).isEqualTo("verify");
		// The _name query argument wins over the path segment.
		assertThat(server.get("/verify/doc.pdf?_name=sign").body()).isEqualTo("sign");
		// With neither a _name argument nor a path segment, the name falls back to "_OnService".
		assertThat(server.get("/").body()).isEqualTo("_OnService");
		// The chosen name is also placed in the arguments as "_name", in the same order as the
		// three calls.
		assertThat(calls).extracting(c -> c.getArgs().get("_name"))
				.containsExactly("verify", "sign", "_OnService");
	}

	@Test
	void pingOptionsAndFaviconAreAnsweredWithoutTheService() throws Exception {
		// A ping system call is answered by the servlet itself with "success".
		assertThat(server.get("/_OnSystem:ping").body()).isEqualTo("success");
		Reply other = server.get("/_OnSystem:other");
		assertThat(other.status()).isEqualTo(200);
		assertThat(other.body()).isEmpty();
		// OPTIONS and the favicon path both get an empty body, and the final check shows none of
		// these four requests reached the service.
		assertThat(server.send("OPTIONS", "/x", Map.of(), null).body()).isEmpty();
		assertThat(server.get("/img/favicon.ico").body()).isEmpty();
		assertThat(calls).isEmpty();
	}

	@Test
	void argumentsComeFromParametersDefaultsAndTheDecodedBody() throws Exception {
		// the _contentType parameter picks the decoder over the Content-Type header
		server.send("POST", "/store/a?a.b=1&x=p&_contentType=application/json",
				Map.of("Content-Type", "application/octet-stream"), "{\"a\":{\"c\":2},\"y\":[1,2]}");
		IArgs args = calls.get(0).getArgs();
		// The dotted parameter "a.b" and the JSON member "a" merge into one nested args; the
		// parameter value stays the string "1" while the JSON number 2 stays a number.
		IArgs a = (IArgs) args.get("a");
		assertThat(List.of(a.get("b"), a.get("c"), args.get("x"), args.get("y"), args.get("_path")))
				.containsExactly("1", 2, "p", List.of(1, 2), "/store/a");
		// Besides the decoded values the servlet adds the servlet request, itself, an attachments
		// list and the raw parameters under "_args"; with a JSON body there is no "document".
		assertThat(args.get("_request")).isInstanceOf(HttpServletRequest.class);
		assertThat(args.get("_servlet")).isInstanceOf(ServiceServlet.class);
		assertThat(args.get("attachments")).isInstanceOf(List.class);
		assertThat(((IArgs) args.get("_args")).get("x")).isEqualTo("p");
		assertThat(args.get("document")).isNull();

		// the Content-Type header picks the decoder: a stream becomes the "document" locator
		server.send("POST", "/store", Map.of("Content-Type", "application/octet-stream"), "%PDF");
		// An octet-stream body is not decoded into values but handed over as a locator whose
		// stream yields the bytes sent.
		ILocator document = (ILocator) calls.get(1).getArgs().get("document");
		try (InputStream in = document.getInputStream()) {
			assertThat(in.readAllBytes()).asString().isEqualTo("%PDF");
		}
		// an empty body leaves no content
		server.send("POST", "/store", Map.of(), "");
		assertThat(calls.get(2).getArgs().get("_content")).isNull();
	}

	@Test
	void resultIsEncodedByAcceptParameterThenAcceptHeader() throws Exception {
		body = request -> "hi";
		Reply plain = server.get("/");
		assertThat(plain.body()).isEqualTo("hi");
		// With no Accept header or parameter the result is sent as UTF-8 plain text.
		assertThat(plain.headers()).containsEntry("content-type", "text/plain; charset=UTF-8");

		// With this Accept header the string result is encoded as JSON, so it arrives in quotes.
		Reply json = server.send("GET", "/", Map.of("Accept", "application/json;q=0.9, text/plain"),
				null);
		assertThat(json.body()).isEqualTo("\"hi\"");
		assertThat(json.headers()).containsEntry("content-type", "application/json");

		// The _accept parameter asks for JSON even though the header asks for plain text.
		Reply param = server.send("GET", "/?_accept=application/json", Map.of("Accept", "text/plain"),
				null);
		assertThat(param.body()).isEqualTo("\"hi\"");
	}

	@Test
	void streamResultIsSentAsItsLocatorWithItsTypeAndName() throws Exception {
		File file = dir.resolve("page.txt").toFile();
		Files.writeString(file.toPath(), "<p>");
		// A locator-based result is streamed as is: the three bytes of the file give
		// content-length 3, the result's type becomes the content type, and the file name goes
		// into an inline disposition.
		body = request -> new LocatorBasedResult("text/html", new FileLocator(file));
		Reply reply = server.get("/");
		assertThat(reply.body()).isEqualTo("<p>");
		assertThat(reply.headers()).containsEntry("content-type", "text/html")
				.containsEntry("content-length", "3")
				.containsEntry("content-disposition", "inline; filename=\"page.txt\"");
	}

	@Test
	void failuresAreAnsweredByTheErrorChain() throws Exception {
		body = request -> {
			// A ServiceException is answered from its cause, whose class name and message appear
			// in the reply.
			throw new ServiceException(new IllegalStateException("boom"));
		};
		Reply text = server.get("/");
		assertThat(text.status()).isEqualTo(500);
		// The plain-text error body is the cause's class name and message joined by ";" and ended
		// by a newline.
		assertThat(text.body()).isEqualTo("java.lang.IllegalStateException;boom\n");
		assertThat(text.headers()).containsEntry("content-type", "text/plain; charset=UTF-8");

		Reply json = server.send("GET", "/", Map.of("Accept", "application/json"), null);
		assertThat(json.status()).isEqualTo(500);
		// In JSON the error sits under "_error", with the class name given both as "_class" and as
		// "code".
		assertThat(json.body()).isEqualTo("{\"_error\":{\"_class\":\"java.lang.IllegalStateException\","
				+ "\"code\":\"java.lang.IllegalStateException\",\"message\":\"boom\"}}");

		body = request -> {
			// A ServiceRetryException gets 503 and an empty body instead of an error description.
			throw new ServiceRetryException("busy");
		};
		Reply retry = server.get("/");
		assertThat(retry.status()).isEqualTo(503);
		assertThat(retry.body()).isEmpty();
	}
}
