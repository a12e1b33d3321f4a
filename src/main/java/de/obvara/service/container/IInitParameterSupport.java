package de.obvara.service.container;

/**
 * An object configured with named init parameters.
 */
public interface IInitParameterSupport {
}
