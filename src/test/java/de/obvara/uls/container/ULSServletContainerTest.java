/*
 * Exercises the ULS servlet container directly, in three tests. The first writes a web.xml into
 * the temporary base folder, configures an HTTP listener on a free port and a webapps folder from
 * an element, and sends a raw HTTP/1.0 GET over a socket. The second checks which of two contexts
 * takes a path, and the third records session binding events. The container helper points the
 * environment's base directory at the temporary folder, so relative paths in the configuration
 * such as 'webapps' resolve there.
 */
package de.obvara.uls.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.uls.common.ULSContainers;
import de.obvara.tools.environment.file.StandardFileEnvironment;
import de.obvara.uls.tcp.common.ULSTCPListener;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ULSServletContainerTest {

	/**
	 * Prints its 'greeting' init parameter, the path info and the request attribute 'mark', so one
	 * reply shows that the init parameters, the servlet mapping and the filter all took effect.
	 */
	public static class HelloServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print(getInitParameter("greeting") + " " + request.getPathInfo() + " "
					+ request.getAttribute("mark"));
		}
	}

	public static class MarkFilter extends HttpFilter {
		@Override
		protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			request.setAttribute("mark", getInitParameter("mark"));
			chain.doFilter(request, response);
		}
	}

	/**
	 * Appends 'bound name' or 'unbound name' to a shared list, so the order of callbacks across
	 * several values can be checked in one list.
	 */
	record Binding(String name, List<String> events) implements HttpSessionBindingListener {
		@Override
		public void valueBound(HttpSessionBindingEvent event) {
			events.add("bound " + name);
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			events.add("unbound " + name);
		}
	}

	@TempDir
	File base;

	private ULSServletContainer container() {
		ULSServletContainer container = new ULSServletContainer();
		container.setEnvironment(new StandardFileEnvironment() {
			@Override
			public File getBaseDir() {
				return base;
			}
		});
		return container;
	}

	@Test
	void listenerAndWebappsConfiguredFromAnElementServeRequests() throws Exception {
		// The folder 'app' under 'webapps' serves the context /app, as the request for
		// /app/hello/world below shows.
		File webInf = new File(base, "webapps/app/WEB-INF");
		webInf.mkdirs();
		Files.writeString(new File(webInf, "web.xml").toPath(), "<web-app><servlet><servlet-name>hello</servlet-name>"
				+ "<servlet-class>" + HelloServlet.class.getName() + "</servlet-class><init-param><param-name>greeting"
				+ "</param-name><param-value>hi</param-value></init-param></servlet><servlet-mapping><servlet-name>"
				+ "hello</servlet-name><url-pattern>/hello/*</url-pattern></servlet-mapping><filter><filter-name>mark"
				+ "</filter-name><filter-class>" + MarkFilter.class.getName() + "</filter-class><init-param>"
				+ "<param-name>mark</param-name><param-value>marked</param-value></init-param></filter>"
				+ "<filter-mapping><filter-name>mark</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
				+ "</web-app>");
		ULSServletContainer container = container();
		container.configure(ULSContainers.element("<container><listener class='de.obvara.uls.http.HttpListener'"
				+ " port='0'/><webapps path='webapps'/></container>"));
		container.start();
		try {
			// Port 0 in the configuration asks for a free port, and the bound port is read back
			// from the listener after start.
			int port = ((ULSTCPListener) container.getListener()).getCurrentPort();
			byte[] request = "GET /app/hello/world HTTP/1.0\r\n\r\n".getBytes(UTF_8);
			String reply = new String(ULSContainers.exchange(port, request, false), UTF_8);
			// The body 'hi /world marked' holds the greeting 'hi', the path info '/world' left
			// after context /app and servlet path /hello, and 'marked' set by the filter.
			assertThat(reply).startsWith("HTTP/1.0 200").endsWith("\r\n\r\nhi /world marked");
		} finally {
			container.stop();
		}
	}

	@Test
	void aContextTakesOnlyPathsWhoseLeadingSegmentsAreItsPath() {
		ULSServletContainer container = container();
		// The root context has the empty path and takes what no longer context path matches.
		ULSServletContext root = container.createServletContext(base, "");
		ULSServletContext app = container.createServletContext(base, "/app");
		container.addServletContext(root);
		container.addServletContext(app);
		assertThat(container.getServletContext("/app")).isSameAs(app);
		assertThat(container.getServletContext("/app/x")).isSameAs(app);
		// '/application/x' begins with the characters '/app', but its first segment is
		// 'application', so it falls back to the root context.
		assertThat(container.getServletContext("/application/x")).isSameAs(root);
	}

	@Test
	void sessionUnbindsAReplacedOrRemovedValueAndEveryValueWhenInvalidated() {
		ULSSession session = container().createServletContext(base, "/app").createSession("s");
		List<String> events = new ArrayList<>();
		session.setAttribute("k", new Binding("a", events));
		// Replacing a with b binds b before a is unbound, as the expected event order shows.
		session.setAttribute("k", new Binding("b", events));
		// Setting null removes the attribute and unbinds b, leaving no attribute names.
		session.setAttribute("k", null);
		assertThat(Collections.list(session.getAttributeNames())).isEmpty();
		session.setAttribute("j", new Binding("c", events));
		// Invalidating unbinds every value still held, here c.
		session.invalidate();
		assertThat(events).containsExactly("bound a", "bound b", "unbound a", "unbound b", "bound c", "unbound c");
	}
}
