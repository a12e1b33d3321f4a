// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.common.api;

/**
 * The common base of the results of the Gears microservice.
 */
public abstract class ResultCommon {
}
