/*
 * Exposes GET /v1/auth/probe, which returns a newly generated random UUID string on each call.
 */
package de.obvara.cloudsuite.gears.fsm.service.auth;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Authentication service endpoints.
 */
@Component
@Path("/v1/auth")
public class SvcAuth {

	@GET
	@Path("/probe")
	public String probe() throws Exception {
		return UUID.randomUUID().toString();
	}

}
