package de.obvara.spring.jaxrs;

/**
 * A JAX-RS component (resource or provider instance) declared as a Spring bean, to be registered
 * with the JAX-RS application by {@link JaxrsConfigurationFeature}.
 */
public class Registration {

	private final Object component;

	public Registration(Object component) {
		this.component = component;
	}

	public Object getComponent() {
		return component;
	}
}
