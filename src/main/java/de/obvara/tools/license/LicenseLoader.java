package de.obvara.tools.license;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Loads the license files from a resource location or from a file or folder (its *.lic files).
 */
public class LicenseLoader {

	private String location;
	private File path;

	public void setLocation(String location) {
		this.location = location;
	}

	public void setPath(File path) {
		this.path = path;
	}

	/**
	 * Adds the licenses that pass their check to the environment.
	 *
	 * @return why each license found, or the place where none was found, does not count
	 */
	public List<String> load(LicenseEnvironment environment) throws IOException {
		List<License> found = new ArrayList<>();
		String where;
		if (location != null) {
			where = location;
			Resource resource = new DefaultResourceLoader().getResource(location);
			if (resource.exists()) {
				found.add(new License(resource.getURL().toString()));
			}
		} else if (path.isDirectory()) {
			where = path.getPath();
			File[] files = path.listFiles((dir, name) -> name.endsWith(".lic"));
			for (File file : files) {
				found.add(new License(file.getPath()));
			}
		} else {
			where = path.getPath();
			if (path.isFile()) {
				found.add(new License(path.getPath()));
			}
		}
		List<String> refusals = new ArrayList<>();
		if (found.isEmpty()) {
			refusals.add("no license file at " + where);
		}
		for (License license : found) {
			String refusal = LicenseTools.verify(license);
			if (refusal == null) {
				environment.addLicense(license);
			} else {
				refusals.add(refusal);
			}
		}
		return refusals;
	}
}
