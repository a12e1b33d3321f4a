// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.service.common.api;

import de.obvara.tools.locator.ILocator;

import java.io.File;

/**
 * A document sent to or returned by the Gears microservice: a name and the locator of its content.
 */
public class TransportDocument {

	private String name;

	private ILocator locator;

	/**
	 * @return the name set, or else the file name of the content's path
	 */
	public String getName() {
		if (name == null && locator != null) {
			return new File(locator.getPath()).getName();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ILocator getLocator() {
		return locator;
	}

	public void setContent(ILocator content) {
		this.locator = content;
	}
}
