/*
 * Drives real HTTP requests through an HttpListener into a ULS servlet container and checks the
 * status line, headers and body of each reply. setUp writes the web.xml, builds the root context
 * by hand and the /app context from its folder, then starts the container. Each test opens a
 * loopback socket, writes a raw request and splits the reply into status line, header map and
 * body. EchoServlet and MarkFilter write markers into the body, so the order of filters and the
 * chosen servlet are visible in the text.
 */
package de.obvara.uls.http;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.uls.container.ULSServletConfig;
import de.obvara.uls.container.ULSServletContainer;
import de.obvara.uls.container.ULSServletContext;
import de.obvara.uls.container.ULSServletMap;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ULS servlet container behind an HttpListener on a free port, served real HTTP requests over a
 * socket. The root context is wired as ULSServiceContainer wires its services; the "/app" context
 * takes its servlets and filters from WEB-INF/web.xml, the only way filters reach a context.
 */
class HttpListenerTest {

	/**
	 * Six servlet names share EchoServlet, which reports its own name. The mappings cover the
	 * default '/', the extension '*.txt', two nested prefixes and one exact path, so the X-Servlet
	 * header shows which rule won. Filters A and B are bound by URL pattern, C by servlet name.
	 */
	private static final String WEB_XML = "<web-app>"
			+ servlet("echo") + servlet("deep") + servlet("exact") + servlet("ext") + servlet("def")
			+ servlet("fail")
			+ mapping("def", "/") + mapping("ext", "*.txt") + mapping("echo", "/echo/*")
			+ mapping("deep", "/echo/deep/*") + mapping("exact", "/echo/exact") + mapping("fail", "/fail/*")
			+ filter("A") + filter("B") + filter("C")
			// the servlet-bound filter comes first here, yet runs after the pattern filters
			+ "<filter-mapping><filter-name>C</filter-name><servlet-name>echo</servlet-name></filter-mapping>"
			+ "<filter-mapping><filter-name>A</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
			+ "<filter-mapping><filter-name>B</filter-name><url-pattern>/echo/*</url-pattern></filter-mapping>"
			+ "</web-app>";

	/**
	 * The status line, the header fields keyed in lower case, and everything after the blank line.
	 */
	record Reply(String statusLine, Map<String, String> headers, String body) {
	}

	@TempDir
	File dir;

	private ULSServletContainer container;

	private HttpListener listener;

	/**
	 * Runs before each test, so every test gets a fresh container on a newly bound port.
	 */
	@BeforeEach
	void setUp() throws IOException {
		File app = new File(dir, "app/WEB-INF");
		app.mkdirs();
		Files.writeString(new File(app, "web.xml").toPath(), WEB_XML);

		container = new ULSServletContainer();
		container.setEnvironment(environment(dir));
		listener = new HttpListener();
		// Port definition '0' lets the listener bind a free port, read later through
		// getCurrentPort.
		listener.setPortDefinition("0");
		container.setListener(listener);

		// registered first, so only the longest-prefix rule sends "/app/..." to "/app"
		ULSServletContext root = container.createServletContext(new File(dir, "root"), "/");
		container.addServletContext(root);
		ULSServletConfig config = root.createServletConfig();
		config.setServlet(new EchoServlet());
		config.setServletName("root");
		root.addServletConfig(config);
		ULSServletMap map = root.createServletMap();
		map.setPattern("/root/*");
		map.setServletConfig(config);
		root.addServletMap(map);
		// Nothing is added to the /app context here; its servlets and filters come from
		// app/WEB-INF/web.xml written above.
		container.addServletContext(container.createServletContext(new File(dir, "app"), "/app"));

		container.start();
	}

	@AfterEach
	void tearDown() {
		container.stop();
	}

	@Test
	void requestRunsThroughFilterChainAndServletAndIsAnsweredOnTheSocket() throws IOException {
		// The path holds an encoded space, the query repeats 'a' and encodes a space as '+', and
		// the Cookie header carries JSESSIONID for the session.
		Reply reply = exchange("GET /app/echo/x%20y?a=1&a=2&b=c+d HTTP/1.1\r\n"
				+ "X-Test: hi\r\nCookie: JSESSIONID=s1; k=v\r\n\r\n");

		// An HTTP/1.1 request is still answered with an HTTP/1.0 status line.
		assertThat(reply.statusLine()).isEqualTo("HTTP/1.0 200 OK");
		// EchoServlet's cookie is written as 'seen=1;Path=/app;Version=0', its path being the
		// context path.
		assertThat(reply.headers()).containsEntry("content-type", "text/html")
				.containsEntry("x-servlet", "echo").containsEntry("server", "ULS by obvara")
				.containsEntry("set-cookie", "seen=1;Path=/app;Version=0").containsKey("date");
		// 'A>B>C>' shows both pattern filters running before the servlet-bound C. The path info is
		// decoded to '/x y', '+' becomes a space, and session s1 comes from the JSESSIONID cookie.
		assertThat(reply.body()).isEqualTo("A>B>C>echo GET servletPath=/echo pathInfo=/x y"
				+ " a=[1, 2] b=[c d] x=null y=null cookies=[JSESSIONID=s1, k=v] x-test=hi session=s1");
	}

	@Test
	void formBodyParametersJoinTheQueryParameters() throws IOException {
		// Content-Length 15 is exactly the length of 'x=1&y=%41+b&a=3'.
		Reply reply = exchange("POST /app/echo/f?a=1 HTTP/1.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 15\r\n\r\n"
				+ "x=1&y=%41+b&a=3");

		// In a=[1, 3] the query value comes before the body value; '%41' decodes to 'A' and '+' to
		// a space.
		assertThat(reply.body())
				.isEqualTo("A>B>C>echo POST servletPath=/echo pathInfo=/f a=[1, 3] b=null x=[1] y=[A b]");
	}

	@Test
	void longestContextPathAndHighestPriorityServletMapWin() throws IOException {
		assertThat(servedBy("/app/echo/exact")).isEqualTo("exact");
		assertThat(servedBy("/app/echo/deep/z")).isEqualTo("deep");
		// A prefix match outranks the extension match '*.txt'.
		assertThat(servedBy("/app/echo/z.txt")).isEqualTo("echo");
		assertThat(servedBy("/app/z.txt")).isEqualTo("ext");
		assertThat(servedBy("/app/z")).isEqualTo("def");
		// '/echoes' does not lie under '/echo/', so it falls to the default '/'.
		assertThat(servedBy("/app/echoes")).isEqualTo("def");
		assertThat(servedBy("/root/z")).isEqualTo("root");
		// filters by pattern only: B is bound to "/echo/*", C to the servlet "echo"
		assertThat(exchange("GET /app/echo/deep/z HTTP/1.0\r\n\r\n").body()).startsWith("A>B>deep ");
		// Only A matches '/z', so the default servlet runs after A alone.
		assertThat(exchange("GET /app/z HTTP/1.0\r\n\r\n").body()).startsWith("A>def ");
	}

	@Test
	void exactAndDefaultMapsGiveTheLocalPathAsServletPathAndNoPathInfo() throws IOException {
		assertThat(exchange("GET /app/echo/exact HTTP/1.0\r\n\r\n").body())
				.startsWith("A>B>exact GET servletPath=/echo/exact pathInfo=null ");
		// With the default map, the whole local path '/z' becomes the servlet path.
		assertThat(exchange("GET /app/z HTTP/1.0\r\n\r\n").body()).startsWith("A>def GET servletPath=/z pathInfo=null ");
	}

	@Test
	void failuresAreAnsweredWithAnErrorStatus() throws IOException {
		// the root context takes the path, but has no servlet map for it
		Reply missing = exchange("GET /nowhere HTTP/1.0\r\n\r\n");
		// The error text is the reason phrase of the status line, and the body repeats it after
		// the code and a dash.
		assertThat(missing.statusLine()).startsWith("HTTP/1.0 404 No servlet mapping found");
		assertThat(missing.body()).startsWith("404-No servlet mapping found");

		Reply failed = exchange("GET /app/fail/x HTTP/1.0\r\n\r\n");
		// The ServletException message 'broken' becomes the reason phrase of a 500.
		assertThat(failed.statusLine()).isEqualTo("HTTP/1.0 500 broken");
		// The X-Servlet header that the failing servlet set before throwing is not in the error
		// reply.
		assertThat(failed.headers()).doesNotContainKey("x-servlet");
	}

	private String servedBy(String path) throws IOException {
		return exchange("GET " + path + " HTTP/1.0\r\n\r\n").headers().get("x-servlet");
	}

	/**
	 * Sends the request and reads the reply up to the end of the stream, which the server must
	 * close.
	 */
	private Reply exchange(String request) throws IOException {
		// The 5-second read timeout makes a test fail instead of hanging if the server never
		// closes the connection.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getCurrentPort())) {
			socket.setSoTimeout(5000);
			// ISO-8859-1 maps each char to one byte, so the header bytes pass unchanged in both
			// directions.
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			int end = reply.indexOf("\r\n\r\n");
			String[] lines = reply.substring(0, end).split("\r\n");
			Map<String, String> headers = new TreeMap<>();
			for (int i = 1; i < lines.length; i++) {
				// Splitting at the first ': ' only keeps a value that contains ': ' whole; for a
				// repeated field name the map keeps the last value.
				String[] field = lines[i].split(": ", 2);
				headers.put(field[0].toLowerCase(), field[1]);
			}
			// end + 4 skips the CRLF CRLF separator to reach the body.
			return new Reply(lines[0], headers, reply.substring(end + 4));
		}
	}

	/**
	 * Serves every servlet name in WEB_XML; what it does depends on the servlet name it was given.
	 */
	public static class EchoServlet extends GenericServlet {

		@Override
		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			jakarta.servlet.http.HttpServletRequest req = (jakarta.servlet.http.HttpServletRequest) request;
			jakarta.servlet.http.HttpServletResponse res = (jakarta.servlet.http.HttpServletResponse) response;
			// For 'fail' it sets a header and writes body text before throwing, so the test can
			// check that the error reply leaves the header out.
			if (getServletName().equals("fail")) {
				res.setHeader("X-Servlet", "fail");
				res.getWriter().print("lost");
				throw new ServletException("broken");
			}
			res.setContentType("text/html");
			res.setHeader("X-Servlet", getServletName());
			Cookie cookie = new Cookie("seen", "1");
			// The cookie path is the context path, such as '/app' for requests to /app.
			cookie.setPath(req.getContextPath());
			res.addCookie(cookie);
			List<String> out = new ArrayList<>(List.of(getServletName(), req.getMethod(),
					"servletPath=" + req.getServletPath(), "pathInfo=" + req.getPathInfo()));
			for (String name : List.of("a", "b", "x", "y")) {
				out.add(name + "=" + Arrays.toString(req.getParameterValues(name)));
			}
			// Cookies, the X-Test header and the session id are reported only when a Cookie header
			// came in, which keeps the other replies short; getSession finds session s1 through
			// JSESSIONID.
			if (req.getHeader("cookie") != null) {
				out.add("cookies=" + Arrays.stream(req.getCookies()).map(c -> c.getName() + "=" + c.getValue()).toList());
				out.add("x-test=" + req.getHeader("x-test"));
				out.add("session=" + req.getSession().getId());
			}
			res.getWriter().print(String.join(" ", out));
		}
	}

	/**
	 * Prints its filter name and '>' before passing on, so nested filters appear in the body in
	 * the order they ran.
	 */
	public static class MarkFilter implements Filter {

		private String name;

		@Override
		public void init(FilterConfig config) {
			name = config.getFilterName();
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			response.getWriter().print(name + ">");
			chain.doFilter(request, response);
		}
	}

	/**
	 * Every servlet element names EchoServlet as its class.
	 */
	private static String servlet(String name) {
		return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>"
				+ EchoServlet.class.getName() + "</servlet-class></servlet>";
	}

	private static String mapping(String name, String pattern) {
		return "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern
				+ "</url-pattern></servlet-mapping>";
	}

	/**
	 * Every filter element is a MarkFilter under its own name.
	 */
	private static String filter(String name) {
		return "<filter><filter-name>" + name + "</filter-name><filter-class>" + MarkFilter.class.getName()
				+ "</filter-class></filter>";
	}

	/**
	 * Every directory of this environment is the temporary folder.
	 */
	private static IFileEnvironment environment(File dir) {
		return new IFileEnvironment() {
			@Override
			public File getBaseDir() {
				return dir;
			}

			@Override
			public File getProfileDir() {
				return dir;
			}

			@Override
			public File getTempDir() {
				return dir;
			}

			@Override
			public File getWorkingDir() {
				return dir;
			}
		};
	}
}
