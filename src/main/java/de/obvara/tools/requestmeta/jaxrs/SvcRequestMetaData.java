package de.obvara.tools.requestmeta.jaxrs;

import de.obvara.tools.requestmeta.servlet.RequestMetaFilter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;

/**
 * Answers the metadata of the requests that {@link RequestMetaFilter} recorded, oldest first.
 */
@Path("/v1/requestmeta")
public class SvcRequestMetaData {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<Map<String, Object>> getRequests() {
		return RequestMetaFilter.getRecords();
	}
}
