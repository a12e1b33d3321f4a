/*
 * Builds license loaders: one for the class path resource, plus one per folder property that is
 * set. It runs each against the shared LicenseEnvironment and fails start-up when the environment
 * ends up with no license. Reasons from unset properties and from each loader are gathered so that
 * the error explains the refusal.
 */
package de.obvara.spring.license;

import de.obvara.tools.license.LicenseEnvironment;
import de.obvara.tools.license.LicenseLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

/**
 * Stops the start of the application, before any bean is created, unless a valid license is found
 * at the places that the license configuration names: the class path resource license.lic and the
 * folders cloudsuite.config.shared and cloudsuite.config.user.
 */
public class LicenseCheckListener implements ApplicationListener<ApplicationPreparedEvent> {

	private static final Logger log = LoggerFactory.getLogger(LicenseCheckListener.class);

	@Override
	public void onApplicationEvent(ApplicationPreparedEvent event) {
		Environment environment = event.getApplicationContext().getEnvironment();
		List<String> refusals = new ArrayList<>();
		List<LicenseLoader> loaders = new ArrayList<>();
		// The class path location is tried even when both properties are unset.
		LicenseLoader builtin = new LicenseLoader();
		builtin.setLocation("classpath:license.lic");
		loaders.add(builtin);
		for (String key : new String[] { "cloudsuite.config.shared", "cloudsuite.config.user" }) {
			String path = environment.getProperty(key);
			// An unset property is not fatal on its own; it only adds a reason to the refusal
			// message.
			if (path == null) {
				refusals.add(key + " is not set");
			} else {
				LicenseLoader loader = new LicenseLoader();
				loader.setPath(new File(path));
				loaders.add(loader);
			}
		}
		LicenseEnvironment licenseEnvironment = LicenseEnvironment.get();
		for (LicenseLoader loader : loaders) {
			try {
				// Each loader's returned reasons are appended. An I/O failure aborts start-up at
				// once, and later loaders are not tried.
				refusals.addAll(loader.load(licenseEnvironment));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// One license from any loader suffices. For example, with both properties unset but a
		// valid license.lic, start-up proceeds.
		if (licenseEnvironment.getLicenses().isEmpty()) {
			String message = "No valid license found: " + String.join("; ", refusals);
			log.error(message);
			throw new IllegalStateException(message);
		}
	}
}
