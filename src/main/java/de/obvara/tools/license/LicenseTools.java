package de.obvara.tools.license;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseTools {

	private static final Logger log = LoggerFactory.getLogger(LicenseTools.class);

	/**
	 * A license counts only when its signature verifies against the maker's public key. That key is
	 * not part of this build, so no license verifies.
	 *
	 * @return why the license does not count
	 */
	public static String verify(License license) {
		return license + ": its signature cannot be verified, the maker's public key is not part of this build";
	}

	public static void publishLoaded(License license) {
		log.info("License loaded: {}", license);
	}
}
