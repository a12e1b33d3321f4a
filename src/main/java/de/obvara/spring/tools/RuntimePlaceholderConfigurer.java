package de.obvara.spring.tools;

import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Resolves the ${...} placeholders of bean definitions and @Value from the property sources, and
 * leaves those it cannot resolve as they are, so they can be evaluated at run time by the
 * application's expression evaluators.
 */
public class RuntimePlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer {

	public RuntimePlaceholderConfigurer() {
		setIgnoreUnresolvablePlaceholders(true);
	}
}
