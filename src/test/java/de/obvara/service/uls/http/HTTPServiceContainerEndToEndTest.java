/*
 * Builds an HTTP service container the way a library caller does, through its factory and
 * configuration elements, with an echo service on "/echo", and talks to it with raw HTTP/1.0
 * requests on the port it bound. The container element chooses the protocol servlet, so the same
 * service is reached through the SIF, XML-RPC and plain HTTP servlets. Further tests add a web.xml
 * with a statistics filter from the base folder and check zeroconf announcements against a mocked
 * JmDNS. Each test calls start once, and tearDown stops the container if start got that far.
 */
package de.obvara.service.uls.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import de.obvara.service.uls.common.ULSContainers;
import de.obvara.service.uls.common.ULSContainers.EchoService;
import de.obvara.tools.component.ReferenceCounted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * An HTTPServiceContainer made by its factory and configured from an element, with service "echo"
 * on "/echo", asked on a free port as an HTTP client asks.
 */
class HTTPServiceContainerEndToEndTest {

	private static final String SERVICE = "<service id='echo' path='/echo'/>";

	/**
	 * A callArgs call naming the service "hello", with one struct argument whose text member is
	 * filled in with formatted.
	 */
	private static final String CALL = "<methodCall><methodName>callArgs</methodName><params>"
			+ "<param><value>hello</value></param><param><value><struct><member><name>text</name>"
			+ "<value>%s</value></member></struct></value></param></params></methodCall>";

	@TempDir
	File base;

	private HTTPServiceContainer container;

	@AfterEach
	void tearDown() {
		// The field stays null when start failed before assigning it, so only a started container
		// is stopped.
		if (container != null) {
			container.stop();
		}
	}

	private void start(String containerXml, String serviceXml) throws Exception {
		container = (HTTPServiceContainer) ULSContainers.start(new HTTPServiceContainerFactory(), containerXml,
				base, serviceXml, new EchoService());
	}

	/** An HTTP/1.0 request; a Content-Length only with a body, as curl sends it. */
	private String http(String requestLine, String body, String... headers) throws IOException {
		// HTTP/1.0 makes the server close the connection after the reply, which is how exchange
		// finds the end of the answer.
		StringBuilder request = new StringBuilder(requestLine).append(" HTTP/1.0\r\n");
		for (String header : headers) {
			request.append(header).append("\r\n");
		}
		if (body != null) {
			// Content-Length counts the UTF-8 bytes of the body, not its characters.
			request.append("Content-Length: ").append(body.getBytes(UTF_8).length).append("\r\n\r\n").append(body);
		} else {
			request.append("\r\n");
		}
		// The output is left open (close is false); the read ends only when the server closes the
		// connection.
		return new String(ULSContainers.exchange(container.getCurrentPort(), request.toString().getBytes(UTF_8),
				false), UTF_8);
	}

	@Test
	void sifServletCallsTheNamedServiceAndAnswersAsAccepted() throws Exception {
		// With no protocolServlet attribute the container uses the SIF servlet.
		start("<container id='sif' port='0'/>", SERVICE);

		assertThat(http("GET /echo/hello?text=a&_accept=application/json", null)).startsWith("HTTP/1.0 200")
				.contains("Content-Type: application/json").endsWith("\r\n\r\n{\"name\":\"hello\",\"text\":\"a\"}");
		// A form-encoded body supplies _name and text just as query parameters would.
		assertThat(http("POST /echo", "_name=form&text=b", "Content-Type: application/x-www-form-urlencoded",
				"Accept: application/json")).endsWith("\r\n\r\n{\"name\":\"form\",\"text\":\"b\"}");
		// EchoService throws for text "fail"; the SIF servlet answers 500 with a JSON error
		// holding its message.
		assertThat(http("GET /echo/x?text=fail", null, "Accept: application/json")).startsWith("HTTP/1.0 500")
				.endsWith("\"message\":\"failed on purpose\"}}");
	}

	@Test
	void xmlRpcServletAnswersAMethodCallWithTheResultOrAFault() throws Exception {
		start("<container id='xmlrpc' port='0' protocolServlet='de.obvara.service.servlet.xmlrpc.ServiceServlet'/>",
				SERVICE);

		// The echo service returns its name and text as args, which the XML-RPC servlet writes as
		// a struct.
		assertThat(http("POST /echo", CALL.formatted("x"), "Content-Type: text/xml")).startsWith("HTTP/1.0 200")
				.contains("<methodResponse><params><param><value><struct>",
						"<member><name>name</name><value><string>hello</string></value></member>",
						"<member><name>text</name><value><string>x</string></value></member>");
		assertThat(http("POST /echo", CALL.formatted("fail"), "Content-Type: text/xml"))
				.contains("<methodResponse><fault>", "failed on purpose");
	}

	@Test
	void plainHttpServletAnswersWithTheResult() throws Exception {
		start("<container id='plain' port='0' protocolServlet='de.obvara.service.servlet.http.ServiceServlet'/>",
				SERVICE);

		// This servlet answers JSON here without any Accept header or _accept parameter.
		assertThat(http("GET /echo/hello?text=a", null)).startsWith("HTTP/1.0 200")
				.endsWith("\r\n\r\n{\"name\":\"hello\",\"text\":\"a\"}");
		// unlike the SIF servlet, it hands on every value of a parameter
		assertThat(http("GET /echo/hello?text=a&text=b", null))
				.endsWith("\r\n\r\n{\"name\":\"hello\",\"text\":[\"a\",\"b\"]}");
	}

	@Test
	void webXmlInTheBaseFolderAddsAStatisticsFilterThatCountsTheCalls() throws Exception {
		// The folder matches basedir='web' in the container element, so the container finds
		// WEB-INF/web.xml under the base folder.
		File webInf = new File(base, "web/WEB-INF");
		webInf.mkdirs();
		Files.writeString(new File(webInf, "web.xml").toPath(), "<web-app><filter><filter-name>stats</filter-name>"
				+ "<filter-class>de.obvara.servlet.common.StatisticsFilter</filter-class><init-param>"
				+ "<param-name>monitorName</param-name><param-value>test.stats</param-value></init-param></filter>"
				+ "<filter-mapping><filter-name>stats</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
				+ "</web-app>");
		// The filter's monitorName "test.stats" is the logger it reports to, so a list appender on
		// that logger captures the report.
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		Logger logger = (Logger) LoggerFactory.getLogger("test.stats");
		logger.addAppender(log);
		try {
			start("<container id='filtered' port='0' basedir='web'/>", SERVICE);
			http("GET /echo/a", null);
			http("GET /echo/b", null);
			// the filter reports its figures when it is destroyed
			container.stop();
		} finally {
			// Detached in finally so the appender does not stay on a shared logger after a failed
			// test.
			logger.detachAppender(log);
		}
		// Exactly the two GET requests above passed the filter.
		assertThat(log.list).extracting(ILoggingEvent::getFormattedMessage)
				.contains("filter 'stats' statistics total calls 2");
	}

	@Test
	void zeroconfAnnouncesTheServicesOnTheCurrentPortAndWithdrawsThem() throws Exception {
		// the container takes the JmDNS already held under its key, so nothing goes on the network
		JmDNS jmdns = mock(JmDNS.class);
		ReferenceCounted<JmDNS> holder = ReferenceCounted.get(JmDNS.class, "localhost", () -> jmdns, x -> {
		});
		// Acquired before the container starts so the holder is alive when the container looks it
		// up, and released in finally.
		holder.acquire();
		try {
			start("<container id='announced' port='0' zeroconf='true' zeroconfType='_echo'/>",
					"<service id='echo' path='/echo'><parameter name='zeroconf.name' value='Echo'/>"
							+ "<parameter name='zeroconf.properties.version' value='1'/></service>");
			ArgumentCaptor<ServiceInfo> info = ArgumentCaptor.forClass(ServiceInfo.class);
			// verify without a count checks that registerService was called exactly once, for the
			// one service.
			verify(jmdns).registerService(info.capture());
			// The configured type "_echo" is announced as "_echo._tcp.local.".
			assertThat(info.getValue().getType()).isEqualTo("_echo._tcp.local.");
			assertThat(info.getValue().getName()).isEqualTo("Echo");
			// The announced port is the one actually bound, positive, not the configured 0.
			assertThat(info.getValue().getPort()).isEqualTo(container.getCurrentPort()).isPositive();
			// The service path and service class are added as properties, and each
			// "zeroconf.properties." parameter adds one more, here "version".
			assertThat(info.getValue().getPropertyString("path")).isEqualTo("/echo");
			assertThat(info.getValue().getPropertyString("service")).isEqualTo(EchoService.class.getName());
			assertThat(info.getValue().getPropertyString("version")).isEqualTo("1");

			container.stop();
			// Stopping the container withdraws all its announcements.
			verify(jmdns).unregisterAllServices();
		} finally {
			holder.release(jmdns);
		}
	}
}
