package de.obvara.tools.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean that implements a JAX-RS service (a resource class). Such beans are registered with
 * the JAX-RS application by {@link de.obvara.spring.jaxrs.JaxrsConfigurationFeature}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceImplementor {
}
