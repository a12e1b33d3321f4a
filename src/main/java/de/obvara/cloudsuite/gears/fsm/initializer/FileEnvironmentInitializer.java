/*
 * Creates a SpringServerFileEnvironment from the context's environment and publishes it two ways:
 * as the shared FileEnvironment and as the singleton bean "fileEnvironment". Its directories are
 * resolved lazily on first access, not here.
 */
package de.obvara.cloudsuite.gears.fsm.initializer;

import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;

/**
 * A Spring environment configuration driven initializer for the
 * {@link IFileEnvironment}.
 * 
 */
@Order(-98)
public class FileEnvironmentInitializer
		implements
		ApplicationContextInitializer<ConfigurableApplicationContext> {

	public void initialize(ConfigurableApplicationContext applicationContext) {
		IFileEnvironment fileEnvironment = new SpringServerFileEnvironment(
				applicationContext.getEnvironment());
		FileEnvironment.setShared(fileEnvironment);
		// A singleton registered this way is injectable by type or name without a bean definition.
		// Its order value -98 equals NlsInitializer.PRECEDENCE, so the value alone does not decide
		// which of the two runs first.
		applicationContext.getBeanFactory().registerSingleton("fileEnvironment", fileEnvironment);
	}
}
