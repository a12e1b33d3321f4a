package de.obvara.spring.boot;

import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * The {@link SpringApplicationBuilder} that the applications of this code base start with.
 */
public class XSpringApplicationBuilder extends SpringApplicationBuilder {

	public XSpringApplicationBuilder(Class<?>... sources) {
		super(sources);
	}
}
