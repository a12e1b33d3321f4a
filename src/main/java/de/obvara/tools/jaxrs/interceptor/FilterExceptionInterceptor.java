package de.obvara.tools.jaxrs.interceptor;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.WriterInterceptor;
import jakarta.ws.rs.ext.WriterInterceptorContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an exception that is raised while a response entity is written. By then the status and
 * headers may have been sent, so the client sees at most a broken response and the log is the
 * only place where the cause shows. The exception is passed on.
 */
@Provider
public class FilterExceptionInterceptor implements WriterInterceptor {

	private static final Logger log = LoggerFactory.getLogger(FilterExceptionInterceptor.class);

	@Override
	public void aroundWriteTo(WriterInterceptorContext context)
			throws IOException, WebApplicationException {
		try {
			context.proceed();
		} catch (IOException | RuntimeException e) {
			log.error("writing the response entity {} failed", context.getType().getName(), e);
			throw e;
		}
	}
}
