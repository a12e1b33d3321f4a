/*
 * Request tied to a ULSEvent that supplies no raw input, returns an empty context discriminator
 * and accepts every map in triggersMap.
 */
package de.obvara.uls.container;

import de.obvara.uls.kernel.ULSEvent;

import java.io.InputStream;

public class DummyServletRequest extends ULSServletRequest {

	public DummyServletRequest(ULSEvent cause) {
		super(cause);
	}

	protected InputStream createRawInput() {
		return null;
	}

	@Override
	public String getServletContextDiscriminator() {
		return "";
	}

	@Override
	protected boolean triggersMap(ULSAbstractMap map) {
		return true;
	}

}
