package de.obvara.uls.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The parser rules that the socket test does not reach: bare LF line ends, blank lines before the
 * request line, repeated fields, and a request line without a URI.
 */
class HttpRequestParserTest {

	@Test
	void readsTheHeaderAndLeavesTheBodyInTheStream() throws Exception {
		InputStream in = stream("\r\n\nPUT /a/b?c=d HTTP/1.1\nHost:  example \nAccept: x\naccept: y\n\nbody");

		HttpRequestHeader header = new HttpRequestParser().parse(in);

		assertThat(header.getMethod()).isEqualTo("PUT");
		assertThat(header.getRequestURL()).isEqualTo("/a/b?c=d");
		assertThat(header.getUrl().getPath()).isEqualTo("/a/b");
		assertThat(header.getUrl().getQuery()).isEqualTo("c=d");
		assertThat(header.getVersion()).isEqualTo("HTTP/1.1");
		assertThat(header.getFirstHeader("HOST")).isEqualTo("example");
		assertThat(header.getHeaders("Accept")).containsExactly("x", "y");
		assertThat(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)).isEqualTo("body");
	}

	@Test
	void requestLineWithoutUriIsABadRequest() {
		assertThatThrownBy(() -> new HttpRequestParser().parse(stream("GET\r\n\r\n")))
				.isInstanceOfSatisfying(HttpException.class, e -> assertThat(e.getStatusCode()).isEqualTo(400));
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
