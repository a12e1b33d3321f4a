package de.obvara.servlet.common;

import de.obvara.tools.content.ICharsetSupport;
import de.obvara.tools.content.IMimeTypeSupport;
import de.obvara.tools.http.content.HttpEntityAutoEncoder;
import de.obvara.tools.http.content.HttpEntityDecoder;
import de.obvara.tools.http.content.IHttpEntityEncoder;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.result.ILiteralResult;
import de.obvara.tools.result.IStreamResult;
import de.obvara.tools.servlet.common.IResponseCustomizer;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Base of the servlets that compute a result per request: the subclass returns the result from
 * {@link #basicService(CommonServletRequest, CommonServletResponse)}, and it is sent as the reply
 * unless the subclass has taken over the response's stream or writer.
 */
@SuppressWarnings("serial")
public abstract class CommonServlet extends HttpServlet {

	private static final IHttpEntityEncoder ENCODER = new HttpEntityAutoEncoder();

	/**
	 * Override if you need to do anything explicitly when the servlet shuts down.
	 */
	protected void basicDestroy() {
		// empty as default
	}

	/**
	 * Override if you need to do anything explicitly when the servlet starts up.
	 */
	protected void basicInit(ServletConfig config) throws ServletException {
		// empty as default
	}

	/**
	 * @return The result to send.
	 */
	protected abstract Object basicService(CommonServletRequest request, CommonServletResponse response)
			throws Exception;

	@Override
	public void destroy() {
		super.destroy();
		basicDestroy();
	}

	/**
	 * @return The request body as a locator on a temporary copy; it does not exist if the body is
	 *         empty.
	 */
	protected ILocator getLocator(CommonServletRequest request) throws IOException, ServletException {
		InputStreamEntity entity = new InputStreamEntity(request.getInputStream(), -1);
		return (ILocator) HttpEntityDecoder.lookupDecoder("application/octet-stream") //$NON-NLS-1$
				.decode(new Header[0], entity);
	}

	protected String[] getParameterNames(CommonServletRequest request) {
		return Collections.list(request.getParameterNames()).toArray(new String[0]);
	}

	/**
	 * @return The request parameters, each with all its values.
	 */
	protected Map<String, String[]> getParameters(CommonServletRequest request) {
		return request.getParameterMap();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		basicInit(config);
	}

	/**
	 * Exceptions other than IOException and ServletException are wrapped in a ServletException.
	 */
	@Override
	protected void service(HttpServletRequest basicRequest, HttpServletResponse basicResponse)
			throws ServletException, IOException {
		CommonServletRequest request = new CommonServletRequest(basicRequest);
		CommonServletResponse response = new CommonServletResponse(basicResponse);
		Object result;
		try {
			result = basicService(request, response);
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
		if (!response.isReplied()) {
			sendResult(response, result);
		}
	}

	/**
	 * Like the SIF response chain: the result may customize the response and name its content type
	 * and charset; a literal result is sent as its value, a stream result as its locator. The
	 * content type named by the result wins over the one of the encoding.
	 */
	protected void sendResult(CommonServletResponse response, Object result) throws IOException {
		String contentType = null;
		if (result instanceof IResponseCustomizer) {
			((IResponseCustomizer) result).customize(response);
		}
		if (result instanceof IMimeTypeSupport) {
			contentType = ((IMimeTypeSupport) result).getContentType();
		}
		if (result instanceof ICharsetSupport) {
			response.setCharacterEncoding(((ICharsetSupport) result).getCharset());
		}
		if (result instanceof ILiteralResult) {
			result = ((ILiteralResult<?>) result).getValue();
		} else if (result instanceof IStreamResult) {
			result = ((IStreamResult) result).getLocator();
		}
		HttpEntity entity = ENCODER.encode(result);
		if (contentType == null && entity.getContentType() != null) {
			contentType = entity.getContentType().getValue();
		}
		if (contentType != null) {
			response.setContentType(contentType);
		}
		// setContentLength(int), as the ULS response writes the header only there
		if (entity.getContentLength() >= 0) {
			response.setContentLength((int) entity.getContentLength());
		}
		entity.writeTo(response.getOutputStream());
		response.flushBuffer();
	}
}
