package de.obvara.claptz.container;

import de.obvara.claptz.io.DescriptorInstrument;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Finds the instruments in the jars (and class folders) on the class path: each holds at most one,
 * with its descriptor at {@value #DESCRIPTOR}. Such an instrument uses the application's
 * directories and cannot be written back.
 */
public class InstrumentJarProvider implements IInstrumentProvider {

	public static final String DESCRIPTOR = "META-INF/instrument.xml"; //$NON-NLS-1$

	@Override
	public List<DescriptorInstrument> findInstruments(Set<String> defines) throws ObjectCreationException {
		ClassLoader classLoader = InstrumentJarProvider.class.getClassLoader();
		List<URL> urls;
		try {
			urls = Collections.list(classLoader.getResources(DESCRIPTOR));
		} catch (IOException e) {
			throw new ObjectCreationException("looking up '" + DESCRIPTOR + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<DescriptorInstrument> result = new ArrayList<>();
		for (URL url : urls) {
			IElement descriptor = DescriptorInstrument.read(url);
			result.add(new DescriptorInstrument(descriptor.attributeValue("id", null), null, classLoader, descriptor, //$NON-NLS-1$
					defines));
		}
		return result;
	}
}
