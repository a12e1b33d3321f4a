/*
 * Starts the Spring Boot application, either standalone through main or as a servlet deployment
 * through the inherited initializer. Both ways share configure, which registers Main as the source
 * and adds a LicenseCheckListener. Client, servlet security and DataSource auto-configuration are
 * excluded, components under de.obvara.cloudsuite are scanned, and every classpath
 * spring-beans.xml is imported.
 */
package de.obvara.cloudsuite.gears.fsm.main;

import de.obvara.spring.boot.XSpringApplicationBuilder;
import de.obvara.spring.license.LicenseCheckListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.http.client.HttpClientAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.autoconfigure.web.client.RestClientAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;

@SpringBootApplication(exclude = { HttpClientAutoConfiguration.class, RestClientAutoConfiguration.class, SecurityAutoConfiguration.class,
        SecurityFilterAutoConfiguration.class, DataSourceAutoConfiguration.class })
@ComponentScan(value = { "de.obvara.cloudsuite" })
@ImportResource(value = { "classpath*:spring-beans.xml" })
public class Main extends SpringBootServletInitializer {

    /**
     * Main entry point for running the application as a standalone application.
     * 
     * @param args
     *            The command line arguments.
     */
    public static void main(String[] args) {
        // A fresh instance is needed because run and the builder factory are instance methods that
        // subclasses may override.
        Main main = new Main();
        main.run(args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // The servlet path uses the returned builder, while run ignores it and relies on sources
        // and listeners changing the builder in place.
        return builder.sources(Main.class).listeners(new LicenseCheckListener());
    }

    /**
     * Create a custom {@link SpringApplicationBuilder}.
     * 
     * @return The {@link SpringApplicationBuilder} to be used by this application stack.
     */
    protected SpringApplicationBuilder createSpringApplicationBuilder() {
        // Overridable hook that supplies the builder used by run.
        return new XSpringApplicationBuilder();
    }

    /**
     * Build and start the application.
     * 
     * @param args
     *            The command line arguments.
     */
    public void run(String[] args) {
        SpringApplicationBuilder builder = createSpringApplicationBuilder();
        // The result can be dropped because the builder passed in is the one that gets configured.
        configure(builder);
        SpringApplication app = builder.build();
        app.run(args);
    }

}
