package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.spring.jaxrs.Registration;
import de.obvara.spring.log.LogMessage;
import de.obvara.tools.collection.ListTools;
import de.obvara.tools.requestmeta.jaxrs.SvcRequestMetaData;
import de.obvara.tools.requestmeta.servlet.RequestMetaFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Special setup used only for 'dev' profile.
 */
@Configuration
@Profile("dev")
public class ProfileDevConfig {

	public ProfileDevConfig() {
	}

	/**
	 * Publish a message that this profile is set.
	 * 
	 * This should raise attention of deploy engineers.
	 * 
	 * @return new instance of {@link LogMessage}
	 */
	@Bean
	public LogMessage message() {
		return new LogMessage("WARN",
				"The 'dev' profile is active. You *should* disable this for production use!");
	}

	/**
	 * Request metadata service exists only while the dev profile is active.
	 */
	@Bean
	public Registration requestMetaService() {
		return new Registration(new SvcRequestMetaData());
	}

	@Bean
	public FilterRegistrationBean requestMetafilter() {
		FilterRegistrationBean registration = new FilterRegistrationBean();
		registration.setFilter(new RequestMetaFilter());
		registration.setUrlPatterns(ListTools.with("/api/*", "/ng/*"));
		registration.setName("meta");
		return registration;
	}
}
