/*
 * Feeds byte streams to HttpRequestParser and checks the parsed header, and checks once that a
 * SetCookieParser used for a second header keeps nothing from the first.
 */
package de.obvara.uls.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.obvara.uls.http.util.SetCookieParser;

import jakarta.servlet.http.Cookie;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The parser rules that the socket test does not reach: bare LF line ends, blank lines before the
 * request line, repeated fields, and a request line without a URI; and the Set-Cookie parser.
 */
class HttpRequestParserTest {

	@Test
	void readsTheHeaderAndLeavesTheBodyInTheStream() throws Exception {
		// Leading CRLF and LF lines come before the request line, 'Host:  example ' has extra
		// spaces that the parser trims, and Accept appears twice in different case.
		InputStream in = stream("\r\n\nPUT /a/b?c=d HTTP/1.1\nHost:  example \nAccept: x\naccept: y\n\nbody");

		HttpRequestHeader header = new HttpRequestParser().parse(in);

		assertThat(header.getMethod()).isEqualTo("PUT");
		assertThat(header.getRequestURL()).isEqualTo("/a/b?c=d");
		assertThat(header.getUrl().getPath()).isEqualTo("/a/b");
		assertThat(header.getUrl().getQuery()).isEqualTo("c=d");
		assertThat(header.getVersion()).isEqualTo("HTTP/1.1");
		// Field names are matched regardless of case.
		assertThat(header.getFirstHeader("HOST")).isEqualTo("example");
		// Both values of the repeated field are kept, in order.
		assertThat(header.getHeaders("Accept")).containsExactly("x", "y");
		// Parsing stops right after the blank line, so the body is still in the stream.
		assertThat(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)).isEqualTo("body");
	}

	@Test
	void requestLineWithoutUriIsABadRequest() {
		// A request line with only a method is rejected by an HttpException with status 400.
		assertThatThrownBy(() -> new HttpRequestParser().parse(stream("GET\r\n\r\n")))
				.isInstanceOfSatisfying(HttpException.class, e -> assertThat(e.getStatusCode()).isEqualTo(400));
	}

	@Test
	void setCookieParserTakesEachHeaderAnew() throws Exception {
		SetCookieParser parser = new SetCookieParser();
		parser.parse(new StringReader("a=1; Version=1"));

		// The second result carries only the second header's name, value and path.
		Cookie cookie = parser.parse(new StringReader("b=2; Path=/p; Version=1"));

		assertThat(cookie.getName()).isEqualTo("b");
		assertThat(cookie.getValue()).isEqualTo("2");
		assertThat(cookie.getPath()).isEqualTo("/p");
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
