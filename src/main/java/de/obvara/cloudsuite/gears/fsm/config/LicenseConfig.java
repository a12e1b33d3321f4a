/*
 * Declares the LicenseEnvironment and three license loaders. One loader reads the classpath
 * resource license.lic, and the other two read the paths given by cloudsuite.config.shared and
 * cloudsuite.config.user.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.tools.license.LicenseEnvironment;
import de.obvara.tools.license.LicenseLoader;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LicenseConfig {

	/**
	 * Spring converts the resolved property string into a File.
	 */
	@Value("${cloudsuite.config.user}")
	private File pathUser;
	@Value("${cloudsuite.config.shared}")
	private File pathShared;

	public LicenseConfig() {
	}

	/**
	 * ClaptzConfig receives these loaders through its optional List<LicenseLoader> field.
	 */
	@Bean
	public LicenseLoader licenseBuiltin() {
		LicenseLoader licenseLoader = new LicenseLoader();
		licenseLoader.setLocation("classpath:license.lic");
		return licenseLoader;
	}

	@Bean
	public LicenseEnvironment licenseEnvironment() {
		LicenseEnvironment licenseEnvironment = new LicenseEnvironment();
		return licenseEnvironment;
	}

	@Bean
	public LicenseLoader licenseShared() {
		LicenseLoader licenseLoader = new LicenseLoader();
		licenseLoader.setPath(pathShared);
		return licenseLoader;
	}

	@Bean
	public LicenseLoader licenseUser() {
		LicenseLoader licenseLoader = new LicenseLoader();
		licenseLoader.setPath(pathUser);
		return licenseLoader;
	}

}
