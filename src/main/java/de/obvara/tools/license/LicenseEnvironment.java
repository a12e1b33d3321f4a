package de.obvara.tools.license;

import java.util.ArrayList;
import java.util.List;

/**
 * The licenses of this application that passed their check. The last instance created is the one
 * that {@link #get()} answers.
 */
public class LicenseEnvironment {

	private static LicenseEnvironment current;

	public static synchronized LicenseEnvironment get() {
		if (current == null) {
			new LicenseEnvironment();
		}
		return current;
	}

	private final List<License> licenses = new ArrayList<>();

	public LicenseEnvironment() {
		synchronized (LicenseEnvironment.class) {
			current = this;
		}
	}

	public synchronized void addLicense(License license) {
		licenses.add(license);
	}

	public synchronized List<License> getLicenses() {
		return new ArrayList<>(licenses);
	}
}
