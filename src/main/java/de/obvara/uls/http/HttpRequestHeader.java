package de.obvara.uls.http;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the header of an HTTP request: the request method, the requested URL,
 * the HTTP version and the header fields.
 */
public class HttpRequestHeader extends HttpHeader {

	/**
	 * The request method (POST, GET, etc.)
	 */
	private String method;

	/**
	 * The request URL.
	 */
	private String requestURL;

	/**
	 * The URL object, holding the parsed request URL.
	 */
	private URL url;

	public HttpRequestHeader() {
		super();
	}

	public String getMethod() {
		return method;
	}

	public String getRequestURL() {
		return requestURL;
	}

	/**
	 * Parse an input stream to create a request header.
	 * 
	 * @param is
	 * @return
	 * @throws HttpException
	 */
	public static HttpRequestHeader parseHeader(InputStream is)
			throws HttpException {
		return new HttpRequestParser().parse(is);
	}

	public void setMethod(String newMethod) {
		method = newMethod;
	}

	/**
	 * prepend the given prefix to the requests URI.
	 * 
	 * @param prefix
	 *            The prefix to set at the current URI.
	 */
	public void prefixURI(String prefix) {
		if (prefix != null) {
			String uri = prefix + getUrl().getFile();
			try {
				setRequestURL(new URL(getUrl(), uri));
				requestURL = uri;
			} catch (MalformedURLException e) {
			}
		}
	}

	public void setRequestURL(String newUrlString) {
		requestURL = newUrlString;
		if (requestURL == null) {
			requestURL = "";
		}
		try {
			URL template = new URL("http",
					"localhost", -1, "");
			url = new URL(template, requestURL);
		} catch (MalformedURLException e) {
			// no stale url; the request parser answers a missing one with 400
			url = null;
		}
	}

	public URL getUrl() {
		return url;
	}

	public void sendHeader(PrintWriter writer) {

		writer.print(getMethod());
		writer.print(" ");
		writer.print(url.getFile());
		writer.print(" ");
		if (getVersion().indexOf("HTTP") < 0) {
			writer.print("HTTP/");
		}
		writer.print(getVersion());
		writer.print("\r\n");
		super.sendHeader(writer);
	}

	public void setRequestURL(URL url) {
		this.url = url;
	}

}
