package de.obvara.tools.infoset;

import de.obvara.tools.component.ConfigurationException;

/**
 * An object that configures itself from an element.
 */
public interface IElementConfigurable {

	void configure(IElement element) throws ConfigurationException;
}
