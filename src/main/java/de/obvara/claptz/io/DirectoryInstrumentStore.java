package de.obvara.claptz.io;

import de.obvara.claptz.IInstrument;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A folder of instruments: each instrument lives in the subfolder named by its id, which holds its
 * descriptor "instrument.xml" (the form is described at {@link DescriptorInstrument}).
 */
public class DirectoryInstrumentStore {

	private static DirectoryInstrumentStore local;

	/**
	 * The store in the folder "instruments" of the application's profile directory.
	 */
	public static synchronized DirectoryInstrumentStore getLocal() {
		if (local == null) {
			local = new DirectoryInstrumentStore(new File(FileEnvironment.get().getProfileDir(), "instruments")); //$NON-NLS-1$
		}
		return local;
	}

	private final File dir;

	public DirectoryInstrumentStore(File dir) {
		this.dir = dir;
	}

	/**
	 * The instrument in the subfolder id: read from its descriptor if there is one, else empty.
	 * Nothing is written before {@link IInstrument#flush()}.
	 * 
	 * @throws ObjectCreationException
	 *             when the descriptor cannot be read or an installer cannot be made
	 */
	public IInstrument createInstrument(String id) throws ObjectCreationException {
		return createInstrument(id, Collections.<String> emptySet());
	}

	/**
	 * As {@link #createInstrument(String)}, declaring what needs the symbols in defines.
	 */
	public DescriptorInstrument createInstrument(String id, Set<String> defines) throws ObjectCreationException {
		File baseDir = new File(dir, id);
		File file = new File(baseDir, DescriptorInstrument.DESCRIPTOR);
		IElement descriptor;
		if (file.isFile()) {
			try {
				descriptor = DescriptorInstrument.read(file.toURI().toURL());
			} catch (MalformedURLException e) {
				throw new ObjectCreationException("reading '" + file + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			descriptor = ElementFactory.get().createElement(DescriptorInstrument.XE_INSTRUMENT);
			descriptor.setAttributeValue(DescriptorInstrument.ATTR_ID, id);
		}
		return new DescriptorInstrument(id, baseDir, DirectoryInstrumentStore.class.getClassLoader(), descriptor,
				defines);
	}

	/**
	 * The instruments of all subfolders that hold a descriptor, in the order of their names.
	 */
	public List<DescriptorInstrument> createInstruments(Set<String> defines) throws ObjectCreationException {
		List<DescriptorInstrument> result = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children == null) {
			return result;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (new File(child, DescriptorInstrument.DESCRIPTOR).isFile()) {
				result.add(createInstrument(child.getName(), defines));
			}
		}
		return result;
	}
}
