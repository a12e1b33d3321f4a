package de.obvara.claptz;

import de.obvara.tools.infoset.IElement;

import java.util.List;
import java.util.Map;

/**
 * The contribution of an instrument to an extension point: a list of configuration elements.
 */
public interface IExtension {

	/**
	 * The objects installed from the elements, keyed by element (the live map, by identity).
	 */
	Map<IElement, Object> getAttachments();

	/**
	 * The configuration elements, in order (the live list).
	 */
	List<IElement> getElements();

	/**
	 * The id of the extension point the extension plugs into.
	 */
	String getPoint();

	/**
	 * The instrument that declares the extension.
	 */
	IInstrument getProvider();
}
