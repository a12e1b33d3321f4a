package de.obvara.claptz.container;

import de.obvara.claptz.io.DescriptorInstrument;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.List;
import java.util.Set;

/**
 * Finds instruments for a {@link ClaptzContainer}.
 */
public interface IInstrumentProvider {

	/**
	 * Reads the instruments, each declaring what needs the symbols in defines.
	 * 
	 * @throws ObjectCreationException
	 *             when a descriptor cannot be read or an installer cannot be made
	 */
	List<DescriptorInstrument> findInstruments(Set<String> defines) throws ObjectCreationException;
}
