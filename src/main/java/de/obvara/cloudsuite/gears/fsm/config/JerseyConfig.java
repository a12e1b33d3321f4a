/*
 * Configures the Jersey application served under /api. The static bean method supplies the
 * JaxrsConfigurationFeature that is injected here and registered in init. init also disables WADL
 * under both property names, registers multipart, the Jackson JSON provider with its ObjectMapper
 * resolver, two JSON exception mappers and a filter exception interceptor, and scans the fsm
 * package for resources. Request logging is added only when the "jaxrs" logger has debug enabled.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import de.obvara.cloudsuite.gears.service.jackson.ObjectMapperResolver;
import de.obvara.spring.jaxrs.JaxrsConfigurationFeature;
import de.obvara.tools.jaxrs.exception.JsonMappingExceptionMapper;
import de.obvara.tools.jaxrs.exception.JsonParseExceptionMapper;
import de.obvara.tools.jaxrs.interceptor.FilterExceptionInterceptor;
import de.obvara.tools.jaxrs.logging.LoggingFeature;

import jakarta.annotation.PostConstruct;
import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Jersey configuration for application.
 */
@Component
@ApplicationPath("/api")
public class JerseyConfig extends ResourceConfig {

	private static final String VALUE_TRUE = "true";

	@Autowired
	private JaxrsConfigurationFeature jaxrsConfigurationFeature;

	/**
	 * Provide the feature for setting up the jaxrs extensions.
	 * 
	 * @return new instance of {@link JaxrsConfigurationFeature}
	 */
	@Bean
	public static JaxrsConfigurationFeature jaxrsConfigurationFeature() {
		return new JaxrsConfigurationFeature();
	}

	@PostConstruct
	public void init() {
		// disable wadl
		property("jersey.config.server.wadl.disableWadl", VALUE_TRUE);
		property("com.sun.jersey.config.feature.DisableWADL", VALUE_TRUE);
		register(MultiPartFeature.class);
		register(ObjectMapperResolver.class);
		register(JacksonJsonProvider.class);
		register(JsonParseExceptionMapper.class);
		register(JsonMappingExceptionMapper.class);
		register(FilterExceptionInterceptor.class);
		register(jaxrsConfigurationFeature);

		packages("de.obvara.cloudsuite.gears.fsm");

		// log requests and responses when debug logging is enabled
		Logger logger = LoggerFactory.getLogger("jaxrs");
		// Checked once in init, so changing the log level later neither adds nor removes request
		// logging.
		if (logger.isEnabledForLevel(Level.DEBUG)) {
			LoggingFeature feature = new LoggingFeature(logger, Level.DEBUG, LoggingFeature.Verbosity.PAYLOAD_TEXT,
					1000);
			register(feature);
		}
	}
}
