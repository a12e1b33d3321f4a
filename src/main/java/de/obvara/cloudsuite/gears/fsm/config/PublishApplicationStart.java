/*
 * On startup, run publishes an observation from source "application" carrying the bundle's
 * "started" message. It then calls LicenseTools.publishLoaded for each license the
 * LicenseEnvironment holds. GearsFsmConfig registers it as the runnerPublish bean, so Spring Boot
 * calls run after the context is refreshed.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.tools.license.License;
import de.obvara.tools.license.LicenseEnvironment;
import de.obvara.tools.license.LicenseTools;
import de.obvara.tools.message.MessageTools;
import de.obvara.tools.observation.api.Observation;

import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * A runner to publish the application started signal and the loaded licenses.
 */
public class PublishApplicationStart implements ApplicationRunner {

	protected void publishApplicationStart() {
		// publish an observation that the application has started
		Observation.builder().source("application")
				.message(MessageTools.getMessageBundle(getClass())
						.getMessage("started"))
				.build().publish();
	}

	protected void publishLicenses() {
		// An empty list publishes nothing.
		List<License> licenses = LicenseEnvironment.get().getLicenses();
		for (License license : licenses) {
			LicenseTools.publishLoaded(license);
		}
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		publishApplicationStart();
		publishLicenses();
	}
}
