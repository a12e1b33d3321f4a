package de.obvara.claptz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instruments known to the application, by id, with their extension points and extensions.
 */
public class InstrumentRegistry {

	private static final InstrumentRegistry instance = new InstrumentRegistry();

	public static InstrumentRegistry get() {
		return instance;
	}

	private final Map<String, IInstrument> instruments = new LinkedHashMap<>();

	private InstrumentRegistry() {
	}

	/**
	 * The extensions of all instruments that plug into the extension point point, in the order
	 * the instruments were registered.
	 * 
	 * @throws InstrumentRegistryException
	 *             when no instrument declares the extension point
	 */
	public synchronized List<IExtension> getExtensions(String point) throws InstrumentRegistryException {
		if (lookupExtensionPoint(point) == null) {
			throw new InstrumentRegistryException("extension point '" + point + "' not found"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<IExtension> result = new ArrayList<>();
		for (IInstrument instrument : instruments.values()) {
			for (IExtension extension : instrument.getExtensions()) {
				if (point.equals(extension.getPoint())) {
					result.add(extension);
				}
			}
		}
		return result;
	}

	/**
	 * @return the extension point with the id, declared by any instrument, or null
	 */
	public synchronized IExtensionPoint lookupExtensionPoint(String id) {
		for (IInstrument instrument : instruments.values()) {
			for (IExtensionPoint extensionPoint : instrument.getExtensionPoints()) {
				if (id.equals(extensionPoint.getId())) {
					return extensionPoint;
				}
			}
		}
		return null;
	}

	/**
	 * @return the instrument with the id, or null
	 */
	public synchronized IInstrument lookupInstrument(String id) {
		return instruments.get(id);
	}

	/**
	 * @throws InstrumentRegistryException
	 *             when an instrument with the same id is already registered
	 */
	public synchronized void registerInstrument(IInstrument instrument) throws InstrumentRegistryException {
		if (instruments.containsKey(instrument.getId())) {
			throw new InstrumentRegistryException("instrument '" + instrument.getId() + "' already registered"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		instruments.put(instrument.getId(), instrument);
	}

	/**
	 * Removes the instrument, if it is the one registered under its id.
	 */
	public synchronized void unregisterInstrument(IInstrument instrument) {
		instruments.remove(instrument.getId(), instrument);
	}
}
