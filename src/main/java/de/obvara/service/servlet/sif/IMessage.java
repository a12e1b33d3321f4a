package de.obvara.service.servlet.sif;

import de.obvara.tools.functor.IArgs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * One request as it passes through the handler chains: the request and response, the args for
 * the service call, the result and its encoding, and the exception if one occurred.
 */
public interface IMessage {

	IArgs getArgs();

	/**
	 * @return The content type of the reply, or null.
	 */
	String getContentType();

	Exception getException();

	/**
	 * @return The request headers.
	 */
	Header[] getHeaders();

	HttpServletRequest getRequest();

	HttpServletResponse getResponse();

	/**
	 * @return The encoded result, to be sent.
	 */
	HttpEntity getResponseEntity();

	Object getResult();

	ServiceServlet getServlet();

	void setContentType(String contentType);

	void setException(Exception exception);

	void setResponseEntity(HttpEntity responseEntity);

	void setResult(Object result);
}
