package de.obvara.claptz.impl;

import de.obvara.claptz.IExtension;
import de.obvara.claptz.IExtensionPoint;
import de.obvara.claptz.InstrumentRegistry;
import de.obvara.claptz.InstrumentRegistryException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.infoset.IElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The installer of an extension point: it makes the elements of the extensions plugged into the
 * point into objects, keeps them attached to their elements, and follows changes. Subclasses
 * handle their elements in basicInstallInsert, basicInstallUpdate and basicInstallDelete; here
 * every element is unknown.
 * <p>
 * The context (set when the instrument is read) is the extension point.
 */
public class ExtensionPointHandlerAdapter implements IContextSupport {

	private static final Logger Log = LoggerFactory.getLogger(ExtensionPointHandlerAdapter.class);

	private IExtensionPoint extensionPoint;

	public ExtensionPointHandlerAdapter() {
		super();
	}

	/**
	 * The operations for the extension: INSERT for each element with no object attached, UPDATE
	 * for each element with one, in element order, then DELETE for each attached element no
	 * longer in the extension. The list is new and may be changed.
	 */
	protected List<ExtensionOperation> basicGetAttachments(IExtension extension) {
		List<ExtensionOperation> operations = new ArrayList<>();
		Map<IElement, Object> attachments = extension.getAttachments();
		List<IElement> elements = extension.getElements();
		for (IElement element : elements) {
			Object object = attachments.get(element);
			if (object == null) {
				operations.add(new ExtensionOperation(ExtensionOperation.Kind.INSERT, element, null));
			} else {
				operations.add(new ExtensionOperation(ExtensionOperation.Kind.UPDATE, element, object));
			}
		}
		for (Map.Entry<IElement, Object> entry : attachments.entrySet()) {
			if (!elements.contains(entry.getKey())) {
				operations.add(new ExtensionOperation(ExtensionOperation.Kind.DELETE, entry.getKey(), entry.getValue()));
			}
		}
		return operations;
	}

	/**
	 * Removes the object of the element.
	 * 
	 * @return the removed object, or null
	 */
	protected Object basicInstallDelete(IExtension extension, IElement element) {
		log(Log, Level.WARN, extension, element, "unknown element", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * Makes the object of the element.
	 * 
	 * @return the new object, or null if none was made
	 */
	protected Object basicInstallInsert(IExtension extension, IElement element) {
		log(Log, Level.WARN, extension, element, "unknown element", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * Brings the object of the element in line with the element.
	 * 
	 * @return the object, or null if there is none any more
	 */
	protected Object basicInstallUpdate(IExtension extension, IElement element) {
		log(Log, Level.WARN, extension, element, "unknown element", null); //$NON-NLS-1$
		return null;
	}

	/**
	 * Runs the operations of every extension of the extension point, keeping the resulting
	 * objects attached to their elements. An element whose insert or update gives null is left
	 * without an object, so the next install inserts it again.
	 */
	public void install() throws InstrumentRegistryException {
		for (IExtension extension : InstrumentRegistry.get().getExtensions(extensionPoint.getId())) {
			Map<IElement, Object> attachments = extension.getAttachments();
			for (ExtensionOperation operation : basicGetAttachments(extension)) {
				IElement element = operation.getElement();
				Object object;
				switch (operation.getKind()) {
				case INSERT:
					object = basicInstallInsert(extension, element);
					break;
				case UPDATE:
					object = basicInstallUpdate(extension, element);
					break;
				default:
					basicInstallDelete(extension, element);
					object = null;
					break;
				}
				if (object == null) {
					attachments.remove(element);
				} else {
					attachments.put(element, object);
				}
			}
		}
	}

	/**
	 * @return false: the container installs the extension point when it starts; a deferred
	 *         installer is run by whoever owns it instead
	 */
	public boolean isDeferred() {
		return false;
	}

	/**
	 * Logs msg about the element of the extension, with the instrument and the extension point.
	 */
	protected void log(Logger logger, Level level, IExtension extension, IElement element, String msg,
			Throwable t) {
		logger.atLevel(level).setCause(t).log("instrument '{}', extension point '{}', element '{}' (id '{}'): {}", //$NON-NLS-1$
				extension.getProvider().getId(), extension.getPoint(), element.getName(),
				element.attributeValue("id", null), msg); //$NON-NLS-1$
	}

	@Override
	public void setContext(Object context) {
		this.extensionPoint = (IExtensionPoint) context;
	}
}
