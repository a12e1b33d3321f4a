/*
 * Runs an HTTP service container with the XML-RPC servlet as its protocol servlet and one service
 * at "/rpc", then posts methodCall documents to it over a socket. Each request is recorded in
 * calls and answered by the swappable body field. The call helper builds a methodCall from
 * parameter fragments, posts it as text/xml and checks the reply's content type. The member and
 * fault helpers build the struct fragments the assertions look for, in the same shape the servlet
 * writes them.
 */
package de.obvara.service.servlet.xmlrpc;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.ServiceException;
import de.obvara.service.uls.http.HttpServiceRunner;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.ILocatorSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML-RPC servlet as the protocol servlet of an HTTP service container, called with real
 * methodCall documents.
 */
class ServiceServletTest {

	@TempDir
	Path dir;

	private final List<IServiceRequest> calls = new CopyOnWriteArrayList<>();

	/**
	 * Volatile because the test thread replaces it while request threads read it.
	 */
	private volatile HttpServiceRunner.Body body = request -> "ok";

	private HttpServiceRunner server;

	@BeforeEach
	void setUp() throws Exception {
		// The servlet is chosen by class name; the service is published under "/rpc", which every
		// call posts to.
		server = new HttpServiceRunner(ServiceServlet.class.getName(), dir.toFile(), 0)
				.publish("/", "/rpc", request -> {
					calls.add(request);
					return body.run(request);
				}).start();
	}

	@AfterEach
	void tearDown() {
		server.close();
	}

	@Test
	void valuesOfEveryTypeAreDecodedIntoArgsAndEncodedBack() throws Exception {
		File file = dir.resolve("doc.txt").toFile();
		Files.writeString(file.toPath(), "abc");
		// the service answers with its args and what args decoded from a call never hold
		body = request -> {
			IArgs args = request.getArgs();
			args.put("list", Arrays.asList(null, Map.of("m", "v")));
			args.put("doc", new FileLocator(file));
			args.put("support", (ILocatorSupport) () -> new FileLocator(file));
			return args;
		};
		String date = "<dateTime.iso8601>20240131T12:30:05</dateTime.iso8601>";
		// The first parameter of callArgs names the service and the second is a struct of
		// arguments; "plain" is a value with no type element, which XML-RPC reads as a string.
		String reply = call("callArgs", "<value><string>echo</string></value>", "<value><struct>"
				+ member("i", "<i4>7</i4>") + member("b", "<boolean>1</boolean>")
				+ member("s", "<string>a&amp;b</string>") + member("u", "plain")
				+ member("d", "<double>1.5</double>") + member("t", date)
				+ member("bin", "<base64>AAEC</base64>") + member("nil", "<nil/>")
				+ member("st", "<struct>" + member("k", "<int>1</int>") + "</struct>")
				+ member("ar", "<array><data><value><int>1</int></value><value>x</value></data></array>")
				+ "</struct></value>");
		assertThat(calls.get(0).getName()).isEqualTo("echo");
		// The dateTime.iso8601 value becomes a Date in the arguments and is written back in the
		// same format.
		assertThat(calls.get(0).getArgs().get("t")).isInstanceOf(Date.class);
		// An i4 comes back as int, and the untyped "plain" comes back as an explicit string.
		assertThat(reply).contains(member("i", "<int>7</int>"), member("b", "<boolean>1</boolean>"),
				member("s", "<string>a&amp;b</string>"), member("u", "<string>plain</string>"),
				member("d", "<double>1.5</double>"), member("t", date),
				member("bin", "<base64>AAEC</base64>"),
				member("st", "<struct>" + member("k", "<int>1</int>") + "</struct>"),
				// an array becomes args with unnamed bindings, sent back as a struct by position
				member("0", "<int>1</int>"), member("1", "<string>x</string>"),
				member("list", "<array><data><value><nil/></value><value><struct>"
						+ member("m", "<string>v</string>") + "</struct></value></data></array>"),
				member("name", "<string>doc.txt</string>"), member("content", "<base64>YWJj</base64>"))
				// a null binding is left out
				.doesNotContain("<name>nil</name>");
		// the locator and the locator support both become a name/content struct
		assertThat(reply.split("<name>content</name>", -1)).hasSize(3);
	}

	@Test
	void failuresAreSentAsFaults() throws Exception {
		// An unknown method name gives fault -32601 without calling the service.
		assertThat(call("other", "<value>x</value>")).contains(fault(-32601));
		// "call" with no parameter lacks the service name and gives -32500.
		assertThat(call("call")).contains(fault(-32500), "'name' argument expected");
		assertThat(call("callArgs", "<value>x</value>", "<value>y</value>")).contains(fault(-32500),
				"list or struct expected");
		// A methodCall document that is not well-formed gives -32700; the next check shows none of
		// the four faulty calls reached the service.
		assertThat(server.send("POST", "/rpc", Map.of(), "<methodCall>").body()).contains(fault(-32700));
		assertThat(calls).isEmpty();

		body = request -> {
			throw new ServiceException(new IllegalStateException("bad input"));
		};
		// A ServiceException from the service gives -32500, whose text holds the called name "x"
		// before the cause's message.
		assertThat(call("call", "<value>x</value>")).contains(fault(-32500), ".x: bad input");
	}

	/**
	 * Builds a methodCall with each given fragment wrapped in a param element, posts it to "/rpc"
	 * and returns the reply body.
	 */
	private String call(String method, String... params) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method
				+ "</methodName><params>");
		for (String param : params) {
			xml.append("<param>").append(param).append("</param>");
		}
		xml.append("</params></methodCall>");
		HttpServiceRunner.Reply reply = server.send("POST", "/rpc", Map.of("Content-Type", "text/xml"),
				xml.toString());
		// Every reply, faults included, is UTF-8 text/xml.
		assertThat(reply.headers()).containsEntry("content-type", "text/xml; charset=UTF-8");
		return reply.body();
	}

	private static String member(String name, String value) {
		return "<member><name>" + name + "</name><value>" + value + "</value></member>";
	}

	/**
	 * A fault is matched by its faultCode member, an int inside the fault struct.
	 */
	private static String fault(int code) {
		return member("faultCode", "<int>" + code + "</int>");
	}
}
