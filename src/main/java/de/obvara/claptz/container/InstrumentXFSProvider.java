package de.obvara.claptz.container;

import de.obvara.claptz.io.DescriptorInstrument;
import de.obvara.claptz.io.DirectoryInstrumentStore;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Finds the instruments in a folder of the file system, one per subfolder (see
 * {@link DirectoryInstrumentStore}). The folder is named by the system property
 * {@value #PROP_DIR}; without it, it is the local store's folder, "instruments" in the
 * application's profile directory, where the application writes its own instruments back.
 */
public class InstrumentXFSProvider implements IInstrumentProvider {

	public static final String PROP_DIR = "claptz.instruments.dir"; //$NON-NLS-1$

	@Override
	public List<DescriptorInstrument> findInstruments(Set<String> defines) throws ObjectCreationException {
		String dir = System.getProperty(PROP_DIR);
		DirectoryInstrumentStore store = dir == null ? DirectoryInstrumentStore.getLocal()
				: new DirectoryInstrumentStore(new File(dir));
		return store.createInstruments(defines);
	}
}
