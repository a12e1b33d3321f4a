package de.obvara.tools.jaxrs.exception;

/**
 * Answers a request whose entity is not well-formed JSON with 400 Bad Request and the error as
 * text.
 */
public class JsonParseExceptionMapper
		extends com.fasterxml.jackson.jakarta.rs.base.JsonParseExceptionMapper {
}
