package de.obvara.security.validation;

/**
 * The environment of signature validation; the application keeps it in the ServiceLocator under
 * this class.
 */
public class ValidationEnvironment {
}
