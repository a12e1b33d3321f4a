/*
 * Holds the state of one request as it passes through the handler chains of ServiceServlet: the
 * wrapped request and response, a fresh args container, and the slots that handlers fill in turn
 * for result, content type, encoded entity and exception. The headers are captured once, in the
 * constructor. Every other value is set and read through plain getters and setters without checks,
 * so a slot stays null until some handler sets it.
 */
package de.obvara.service.servlet.sif;

import de.obvara.servlet.common.CommonServletRequest;
import de.obvara.servlet.common.CommonServletResponse;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class Message implements IMessage {

	/**
	 * Created empty for each message; handlers such as RequestArgsAddPathHandler put the service
	 * arguments into it.
	 */
	private final IArgs args = Args.create();

	private String contentType;

	private Exception exception;

	private final Header[] headers;

	private final CommonServletRequest request;

	private final CommonServletResponse response;

	private HttpEntity responseEntity;

	private Object result;

	private final ServiceServlet servlet;

	/**
	 * The request headers are copied here, one {@link Header} per value.
	 */
	public Message(ServiceServlet servlet, CommonServletRequest request, CommonServletResponse response) {
		this.servlet = servlet;
		this.request = request;
		this.response = response;
		// Each value becomes its own header. For example, a name sent with two values yields two
		// entries of the same name, in the order the request enumerates them.
		List<Header> list = new ArrayList<Header>();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Enumeration<String> values = request.getHeaders(name);
			while (values.hasMoreElements()) {
				list.add(new BasicHeader(name, values.nextElement()));
			}
		}
		// getHeaders returns this same array, so every caller shares it.
		this.headers = list.toArray(new Header[list.size()]);
	}

	@Override
	public IArgs getArgs() {
		return args;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public Header[] getHeaders() {
		return headers;
	}

	@Override
	public HttpServletRequest getRequest() {
		return request;
	}

	@Override
	public HttpServletResponse getResponse() {
		return response;
	}

	@Override
	public HttpEntity getResponseEntity() {
		return responseEntity;
	}

	@Override
	public Object getResult() {
		return result;
	}

	@Override
	public ServiceServlet getServlet() {
		return servlet;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setException(Exception exception) {
		this.exception = exception;
	}

	@Override
	public void setResponseEntity(HttpEntity responseEntity) {
		this.responseEntity = responseEntity;
	}

	@Override
	public void setResult(Object result) {
		this.result = result;
	}
}
