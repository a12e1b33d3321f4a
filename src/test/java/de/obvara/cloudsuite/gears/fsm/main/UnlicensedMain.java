/*
 * Starts the application from Main's sources with only a listener of its own and hands back the
 * context caught when the application is prepared. start() runs a fresh instance and returns that
 * context, which stays null if no ApplicationPreparedEvent arrives.
 */
package de.obvara.cloudsuite.gears.fsm.main;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Builds and starts the application as {@link Main} does, without the license check listener.
 */
public class UnlicensedMain extends Main {

	private ConfigurableApplicationContext context;

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		return builder.sources(Main.class).listeners((ApplicationListener<ApplicationEvent>) event -> {
			// The listener receives every application event, but keeps only the prepared one.
			if (event instanceof ApplicationPreparedEvent prepared) {
				context = prepared.getApplicationContext();
			}
		});
	}

	public static ConfigurableApplicationContext start(String... args) {
		UnlicensedMain main = new UnlicensedMain();
		main.run(args);
		return main.context;
	}
}
