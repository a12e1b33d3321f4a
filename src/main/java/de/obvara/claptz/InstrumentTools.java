package de.obvara.claptz;

import de.obvara.claptz.io.DirectoryInstrumentStore;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.List;
import java.util.Map;

/**
 * Static helpers to find instruments and to write objects back into their extensions. The object*
 * methods change the instrument in memory only; {@link IInstrument#flush()} writes it.
 */
public class InstrumentTools {

	/**
	 * The instrument with the id from registry. If there is none, it is made in store (from the
	 * descriptor there, if any) and registered.
	 */
	public static IInstrument lookupOrCreateInstrument(InstrumentRegistry registry, String id,
			DirectoryInstrumentStore store) throws ObjectCreationException, InstrumentRegistryException {
		synchronized (registry) {
			IInstrument instrument = registry.lookupInstrument(id);
			if (instrument == null) {
				instrument = store.createInstrument(id);
				registry.registerInstrument(instrument);
			}
			return instrument;
		}
	}

	/**
	 * Removes the element the object was installed from, or written to, from the instrument's
	 * extension of the extension point point. An object with no such element is left alone.
	 */
	public static void objectDelete(IInstrument instrument, String point, Object object) {
		IExtension extension = lookupExtension(instrument, point);
		IElement element = lookupElement(extension, object);
		if (element == null) {
			return;
		}
		extension.getElements().remove(element);
		extension.getAttachments().remove(element);
	}

	/**
	 * Writes the object (an IElementSerializable, which names the element itself) as a new element
	 * at the end of the instrument's extension of the extension point point, which is added if the
	 * instrument has none.
	 */
	public static void objectInsert(IInstrument instrument, String point, Object object)
			throws ElementSerializationException {
		IElement element = serialize(object);
		IExtension extension = lookupExtension(instrument, point);
		if (extension == null) {
			extension = instrument.addExtension(point);
		}
		extension.getElements().add(element);
		extension.getAttachments().put(element, object);
	}

	/**
	 * Writes the object anew in place of the element it was installed from, or written to. An
	 * object with no such element is left alone.
	 */
	public static void objectUpdate(IInstrument instrument, String point, Object object)
			throws ElementSerializationException {
		IExtension extension = lookupExtension(instrument, point);
		IElement oldElement = lookupElement(extension, object);
		if (oldElement == null) {
			return;
		}
		IElement element = serialize(object);
		List<IElement> elements = extension.getElements();
		elements.set(elements.indexOf(oldElement), element);
		extension.getAttachments().remove(oldElement);
		extension.getAttachments().put(element, object);
	}

	private static IElement lookupElement(IExtension extension, Object object) {
		if (extension == null) {
			return null;
		}
		for (Map.Entry<IElement, Object> entry : extension.getAttachments().entrySet()) {
			if (entry.getValue() == object) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static IExtension lookupExtension(IInstrument instrument, String point) {
		for (IExtension extension : instrument.getExtensions()) {
			if (point.equals(extension.getPoint())) {
				return extension;
			}
		}
		return null;
	}

	private static IElement serialize(Object object) throws ElementSerializationException {
		IElement element = ElementFactory.get().createElement("element"); //$NON-NLS-1$
		((IElementSerializable) object).serialize(element);
		return element;
	}

	private InstrumentTools() {
	}
}
