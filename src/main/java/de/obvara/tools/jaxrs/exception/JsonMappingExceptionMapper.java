package de.obvara.tools.jaxrs.exception;

/**
 * Answers a request whose JSON entity does not match the expected type with 400 Bad Request and
 * the error as text.
 */
public class JsonMappingExceptionMapper
		extends com.fasterxml.jackson.jakarta.rs.base.JsonMappingExceptionMapper {
}
